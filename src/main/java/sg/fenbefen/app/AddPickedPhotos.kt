/*
 * Imports picked images through importPhoto on the IO dispatcher and appends them to photos,
 * taking none once three are held. If any import fails, the whole batch is dropped and photoError
 * is set; importing is cleared however the call ends.
 */
package sg.fenbefen.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun addPickedPhotos(
    uris: List<Uri>,
    photos: MutableState<List<String>>,
    appContext: Context,
    photoError: MutableState<String?>,
    importing: MutableState<Boolean>,
) {
    try {
        val imported = withContext(Dispatchers.IO) {
            // With two photos held, only the first uri is taken; coerceAtLeast stops the count
            // from going negative.
            uris
                .take((3 - photos.value.size).coerceAtLeast(0))
                .map { uri -> importPhoto(appContext, uri) }
        }
        photos.value = photos.value + imported
    } catch (e: CancellationException) {
        // Rethrown so a cancelled import is not reported as a photo error.
        throw e
    } catch (e: Exception) {
        // Show a message instead of failing when an image can't be imported.
        photoError.value = "Some photos could not be added. Try a smaller image."
    } finally {
        importing.value = false
    }
}
