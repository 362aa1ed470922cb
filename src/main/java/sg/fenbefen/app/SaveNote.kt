/*
 * Saves a new or edited note on the IO dispatcher, then updates the Compose state the screen
 * reads: bumps the version, closes the editor, clears the draft and records the saved note.
 */
package sg.fenbefen.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

internal suspend fun saveNote(
    selected: Note?,
    title: String,
    place: String,
    body: String,
    photos: List<String>,
    reminder: ReminderSettings,
    kind: String,
    store: NoteStore,
    version: MutableIntState,
    editor: MutableState<Boolean>,
    draftText: MutableState<String?>,
    savedNote: MutableState<Note?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Editing keeps the selected note's id and completed flag; a new note gets a random UUID
        // and starts not completed.
        val saved = Note(selected?.id ?: UUID.randomUUID().toString(), title.trim(), place.trim(), body.trim(), photos, System.currentTimeMillis(), reminder, selected?.completed ?: false, kind)
        // Photo files removed during editing are deleted only after the store save succeeds; a new
        // note deletes none.
        withContext(Dispatchers.IO) { saveNoteAndRemovePhotos(store, saved, selected) }
        version.intValue++
        editor.value = false
        draftText.value = null
        savedNote.value = saved
    } catch (e: Exception) {
        error.value = "Could not save your note. Please try again."
    } finally {
        // Runs after both success and failure, so the busy flag is cleared either way.
        busy.value = false
    }
}
