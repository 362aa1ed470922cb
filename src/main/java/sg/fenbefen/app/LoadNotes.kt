package sg.fenbefen.app

/**
 * Returns the notes in whatever order store.all() gives them.
 */
private suspend fun loadNotes(store: NoteStore): List<Note> = store.all()
