/*
 * Loads notes by suspending on the given store's all() call.
 */
package sg.fenbefen.app

internal suspend fun loadNotes(store: NoteStore): List<Note> = store.all()
