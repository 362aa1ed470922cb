/*
 * Callback that stores the note's id in editId and sets editor true, both shared Compose state.
 */
package sg.fenbefen.app

import androidx.compose.runtime.MutableState

internal class EditNoteAction(
    private val note: Note,
    private val editId: MutableState<String?>,
    private val editor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editId.value = note.id
        editor.value = true
    }
}
