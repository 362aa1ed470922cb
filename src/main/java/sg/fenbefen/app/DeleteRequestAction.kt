/*
 * Callback that only stores its note in the shared pendingDelete state; nothing is deleted here.
 */
package sg.fenbefen.app

import androidx.compose.runtime.MutableState

internal class DeleteRequestAction(
    private val note: Note,
    private val pendingDelete: MutableState<Note?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = note
    }
}
