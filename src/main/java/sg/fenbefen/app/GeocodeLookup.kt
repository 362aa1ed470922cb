/*
 * Wraps the platform Geocoder in a blocking forward lookup, which geocodeSearch runs on the IO
 * dispatcher.
 */
package sg.fenbefen.app

import android.content.Context
import android.location.Address
import android.location.Geocoder

// Looks up up to five addresses matching the free text; returns nothing when no geocoder is present.
internal fun geocodeLookup(context: Context, requested: String): List<Address> {
    if (!Geocoder.isPresent()) return emptyList()
    // orEmpty turns a null result into an empty list.
    return Geocoder(context).getFromLocationName(requested, 5).orEmpty()
}
