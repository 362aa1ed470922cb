/*
 * Deletes one photo from the signed-in user's folder in the "note-photos" storage bucket, then
 * clears the matching local record and resets the deletion UI state. Any failure, including a path
 * outside the user's folder, only sets the status message, and busy is cleared in every case.
 */
package sg.fenbefen.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteCloudPhoto(
    client: SupabaseClient,
    path: String,
    c: Context,
    refresh: MutableIntState,
    deletePhoto: MutableState<String?>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val id = client.auth.currentUserOrNull()?.id ?: error("Not signed in")
        // Blocks deleting another account's files: user "u1" may delete "u1/n5/a.jpg" but not
        // "u2/n5/a.jpg". A failed check is caught below like any other error.
        require(path.startsWith("$id/"))
        client.storage.from("note-photos").delete(listOf(path))
        // Runs only after the remote delete succeeded, so a failed delete leaves local state
        // untouched.
        withContext(Dispatchers.IO) { removeUploadedNote(c, path, id) }
        refresh.intValue++
        deletePhoto.value = null
        message.value = "Cloud copy deleted."
    } catch (e: Exception) {
        message.value = cloudError(e)
    } finally {
        // Runs on success and on failure, so the caller's busy indicator never stays set.
        busy.value = false
    }
}
