/*
 * Compose building blocks for a home-screen menu and a per-note options dialog, which only write
 * to MutableState objects owned by the caller. The menu buttons set the filter and showMenu values
 * and call the caller's callbacks. The note dialog reads nothing from selectedMenu, but each of
 * its exits sets it to null before any follow-up action.
 */
package sg.fenbefen.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun MenuOptions(
    filter: MutableState<String>,
    showMenu: MutableState<Boolean>,
    onTab: (String) -> Unit,
    onAccount: () -> Unit
) {
    Column {
        // Each tab button applies its filter, goes back to the home tab and closes the menu.
        listOf("All", "Visual Library", "History").forEach { label ->
            TextButton(
                onClick = {
                    filter.value = label
                    onTab("Home")
                    showMenu.value = false
                }
            ) { Text(label) }
        }
        // Account only closes the menu before calling onAccount, leaving the filter and the
        // current tab as they were.
        TextButton(
            onClick = {
                showMenu.value = false
                onAccount()
            }
        ) { Text("Account") }
    }
}

@Composable
fun CloseMenuButton(showMenu: MutableState<Boolean>) {
    TextButton(onClick = { showMenu.value = false }) { Text("Close") }
}

@Composable
fun NoteOptionsMenu(
    note: Note,
    selectedMenu: MutableState<Note?>,
    arrange: MutableState<Boolean>,
    onOpen: (Note) -> Unit
) {
    // Dismissing by tapping outside, opening the note, or choosing the summary all clear
    // selectedMenu, so no exit leaves a note selected.
    AlertDialog(
        onDismissRequest = { clearSelectedMenu(selectedMenu) },
        confirmButton = { NoteMenuItem(onOpen, note, selectedMenu) },
        dismissButton = { ArrangeMenuItem(arrange, selectedMenu) },
        title = { NoteTitle(note) }
    )
}

@Composable
private fun NoteMenuItem(onOpen: (Note) -> Unit, note: Note, selectedMenu: MutableState<Note?>) {
    TextButton(
        onClick = {
            selectedMenu.value = null
            onOpen(note)
        }
    ) { Text("Open note") }
}

@Composable
private fun ArrangeMenuItem(arrange: MutableState<Boolean>, selectedMenu: MutableState<Note?>) {
    TextButton(
        onClick = {
            selectedMenu.value = null
            arrange.value = true
        }
    ) { Text("Imperative/Declarative summary") }
}

@Composable
private fun NoteTitle(note: Note) {
    Text(note.title)
}

private fun clearSelectedMenu(selectedMenu: MutableState<Note?>) {
    selectedMenu.value = null
}

private fun hideCreate(create: MutableState<Boolean>) {
    create.value = false
}
