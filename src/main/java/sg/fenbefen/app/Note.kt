/*
 * Holds one note's fields, with reminder, completion and kind defaulting for plain notes.
 */
package sg.fenbefen.app

data class Note(
    val id: String,
    val title: String,
    val place: String,
    val body: String,
    val photos: List<String>,
    val updated: Long,
    val reminder: ReminderSettings = ReminderSettings(),
    val completed: Boolean = false,
    val kind: String = "Note",
)
