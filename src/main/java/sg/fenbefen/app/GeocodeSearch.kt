/*
 * Runs an address lookup off the main thread and writes the outcome into Compose state the caller
 * observes: filtered matches, a status message on empty or failed searches, and the searching
 * flag.
 */
package sg.fenbefen.app

import android.content.Context
import android.location.Address
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Publishes only results with valid coordinates.
internal suspend fun geocodeSearch(
    context: Context,
    requested: String,
    matches: MutableState<List<Address>>,
    message: MutableState<String>,
    searching: MutableState<Boolean>,
) {
    try {
        // The lookup blocks, so it runs on the IO dispatcher, and the state writes happen back on
        // the caller's context.
        val found = withContext(Dispatchers.IO) { geocodeLookup(context, requested) }
        matches.value = found.filter { it.hasLatitude() && it.hasLongitude() && validMapPoint(it.latitude, it.longitude) }
        // A non-empty result leaves message as it was.
        if (matches.value.isEmpty()) message.value = "No results. Try a fuller address, or move the map."
    } catch (cancellation: CancellationException) {
        // Cancellation is passed on unchanged.
        throw cancellation
    } catch (_: Exception) {
        // A failed search only shows a message.
        message.value = "Address search is unavailable. You can still position the pin manually."
    } finally {
        // Cleared on success, failure and cancellation alike.
        searching.value = false
    }
}
