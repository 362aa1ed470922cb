/*
 * Saves a note, then deletes photo files that the previously selected note held.
 */
package sg.fenbefen.app

import java.io.File

internal fun saveNoteAndRemovePhotos(
    store: NoteStore,
    saved: Note,
    selected: Note?
) {
    // Saving first means a throwing save deletes nothing.
    store.save(saved)
    // Delete photo files that the saved note no longer references.
    val previousPhotos = selected?.photos.orEmpty()
    previousPhotos.minus(saved.photos.toSet()).forEach { path ->
        File(path).delete()
    }
}
