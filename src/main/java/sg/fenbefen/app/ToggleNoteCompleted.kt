/*
 * Flips a note's completed flag on the IO dispatcher, then bumps the version so readers reload;
 * any failure becomes an error message.
 */
package sg.fenbefen.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun toggleNoteCompleted(note: Note, store: NoteStore, context: Context, version: MutableIntState, error: MutableState<String?>) {
    try {
        withContext(Dispatchers.IO) {
            store.save(note.copy(completed = !note.completed, updated = System.currentTimeMillis()))
            // note still holds the old flag, so this cancels the notification keyed by the id's
            // hash only when the note becomes completed.
            if (!note.completed) NotificationManagerCompat.from(context).cancel(note.id.hashCode())
        }
        version.intValue++
    } catch (e: Exception) {
        error.value = "Could not update this note. Please try again."
    }
}
