/*
 * Removes a note and its photo files on the IO dispatcher, then bumps the version and clears the
 * pending-delete confirmation.
 */
package sg.fenbefen.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun deleteNote(
    note: Note,
    store: NoteStore,
    version: MutableIntState,
    pendingDelete: MutableState<Note?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            store.delete(note.id)
            // Photos are deleted only after the store delete returns without throwing.
            note.photos.forEach { File(it).delete() }
        }
        version.intValue++
        pendingDelete.value = null
    } catch (e: Exception) {
        error.value = "Could not delete your note."
    } finally {
        // Cleared after both success and failure.
        busy.value = false
    }
}
