/*
 * Imports picked URIs through importPhoto, up to the free slots, and returns the results without
 * changing the state.
 */
package sg.fenbefen.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal fun takeAndImportPhotos(
    uris: List<Uri>,
    photosState: MutableState<List<String>>,
    context: Context
): List<String> {
    // A note holds at most three photos; extra picks are dropped.
    val remainingSlots = (3 - photosState.value.size).coerceAtLeast(0)
    // Example: with 2 photos and 4 URIs, only the first URI is imported.
    return uris.take(remainingSlots).map { importPhoto(context, it) }
}
