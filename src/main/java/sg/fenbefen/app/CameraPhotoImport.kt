/*
 * Saves a camera bitmap on the IO dispatcher and appends its path to the photo list. If saving
 * fails, it sets an error message instead; a cancelled save stops without one. The importing flag
 * is cleared either way.
 */
package sg.fenbefen.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importCameraPhoto(
    bitmap: Bitmap,
    context: Context,
    photosState: MutableState<List<String>>,
    photoErrorState: MutableState<String?>,
    importingPhotosState: MutableState<Boolean>
) {
    try {
        val path = withContext(Dispatchers.IO) {
            savePhotoFile(context, bitmap)
        }
        photosState.value += path
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        photoErrorState.value = "Could not save the camera photo. Please try again."
    } finally {
        // The bitmap is recycled after success or failure, so callers must not use it again.
        bitmap.recycle()
        importingPhotosState.value = false
    }
}
