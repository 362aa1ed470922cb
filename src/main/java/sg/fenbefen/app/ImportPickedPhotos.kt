/*
 * Imports picked photos on the IO dispatcher, then appends the whole batch in one step. A single
 * exception adds nothing and shows one error; a cancelled import stops without one. The importing
 * flag is cleared in every case.
 */
package sg.fenbefen.app

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPickedPhotos(
    uris: List<Uri>,
    photosState: MutableState<List<String>>,
    context: Context,
    photoErrorState: MutableState<String?>,
    importingPhotosState: MutableState<Boolean>
) {
    try {
        val imported = withContext(Dispatchers.IO) {
            // The free slots are counted from the list before this batch is appended.
            takeAndImportPhotos(uris, photosState, context)
        }
        photosState.value += imported
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        photoErrorState.value = "Some photos could not be added. Try a smaller image."
    } finally {
        importingPhotosState.value = false
    }
}
