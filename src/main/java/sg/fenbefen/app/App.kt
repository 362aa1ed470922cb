/*
 * The app's root: holds the note store, loads the notes again whenever the version moves, and
 * routes between the home screen, the note editor, the saved screen, the voice flow, the account
 * dialog and the delete confirmation. A launch that stored an "openNote" id opens that note.
 */
package sg.fenbefen.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Routing runs through the single when below, so one screen shows at a time. The delete
 * confirmation, the account dialog and the error dialog are drawn after it, on top of whichever
 * screen was chosen.
 */
@Composable
fun App() {
    val context = LocalContext.current
    val store = remember { NoteStore(context) }
    // The store is made once per composition of App and is closed when App leaves the composition.
    DisposableEffect(store) { onDispose { store.close() } }
    // This is the only key of produceState below, so any change to it starts a fresh load on the
    // IO dispatcher. It is passed to NoteEditor and to the save, delete and completion helpers.
    val version = remember { mutableIntStateOf(0) }
    // notes is null only until the first load finishes. produceState keeps its state across
    // reloads, so after a version change the old list stays until the new one is assigned.
    val notes by produceState<List<Note>?>(null, version.intValue) { value = withContext(Dispatchers.IO) { loadNotes(store) } }
    // tab and query survive a recreation of the activity through rememberSaveable; the
    // remember-held values start again from their defaults.
    var tab by rememberSaveable { mutableStateOf("Home") }
    var query by rememberSaveable { mutableStateOf("") }
    var status by remember { mutableStateOf(ReminderEngine.status(context)) }
    val editor = remember { mutableStateOf(false) }
    val editId = remember { mutableStateOf<String?>(null) }
    val draftText = remember { mutableStateOf<String?>(null) }
    val pickPhotos = remember { mutableStateOf(false) }
    val savedNote = remember { mutableStateOf<Note?>(null) }
    val pendingDelete = remember { mutableStateOf<Note?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    var voice by remember { mutableStateOf(false) }
    var account by remember { mutableStateOf(false) }
    // Work launched on this scope, refresh included, ends when App leaves the composition. refresh
    // drops any exception from ReminderEngine.refresh through runCatching and rereads status
    // either way.
    val scope = rememberCoroutineScope()
    // After a change to the notes, the geofences and window work follow them.
    val refresh: () -> Unit = { scope.launch { runCatching { ReminderEngine.refresh(context) }; status = ReminderEngine.status(context) } }

    LaunchedEffect(Unit) {
        val preferences = ReminderEngine.preferences(context)
        // The stored id is removed before the note opens, so a later start without a newly stored
        // id does not open it again.
        preferences.getString("openNote", null)?.let { id ->
            preferences.edit().remove("openNote").apply()
            // The editor looks up its note in the loaded list by editId, so the empty fields given
            // here are not what it shows.
            EditNoteAction(Note(id, "", "", "", emptyList(), 0), editId, editor)()
        }
    }

    MaterialTheme {
        val loaded = notes
        val saved = savedNote.value
        // Order decides the screen: voice comes first, then the editor, which also waits for
        // loaded so that its lookup by editId can succeed. Until then an editor request falls
        // through to the later branches. Among the home screen's create modes, "Speak" opens voice
        // and "Photo" sets pickPhotos for the editor.
        when {
            // A confirmed voice note opens the editor as a new note (editId null), with the spoken
            // text in draftText for NoteEditor to read.
            voice -> VoiceFlow(onBack = { voice = false }, onConfirm = { text ->
                voice = false; editId.value = null; draftText.value = text; editor.value = true
            })
            editor.value && loaded != null -> NoteEditor(
                selected = loaded.find { it.id == editId.value }, draftText = draftText, pickPhotos = pickPhotos,
                store = store, version = version, editor = editor, savedNote = savedNote, error = error, busy = busy, onSaved = refresh,
            )
            saved != null -> SavedScreen(saved, onHome = { savedNote.value = null }, onView = {
                savedNote.value = null; EditNoteAction(saved, editId, editor)()
            }, onAnother = { savedNote.value = null; editId.value = null; editor.value = true })
            else -> HomeScreen(
                notes = loaded.orEmpty(), loading = loaded == null, query = query, onQuery = { query = it },
                tab = tab, onTab = { tab = it }, status = status,
                onCreate = { mode ->
                    editId.value = null
                    if (mode == "Speak") voice = true else { pickPhotos.value = mode == "Photo"; editor.value = true }
                },
                onOpen = { EditNoteAction(it, editId, editor)() },
                onDelete = { DeleteRequestAction(it, pendingDelete)() },
                onAccount = { account = true },
                onPause = { ReminderEngine.setPaused(context, true); refresh() },
                onComplete = { note -> scope.launch { toggleNoteCompleted(note, store, context, version, error); refresh() } },
            )
        }
        // busy is set before the launch, so Delete stays disabled while deleteNote runs; refresh
        // waits for deleteNote to return.
        pendingDelete.value?.let { note ->
            AlertDialog(
                onDismissRequest = { pendingDelete.value = null },
                confirmButton = { TextButton({ busy.value = true; scope.launch { deleteNote(note, store, version, pendingDelete, error, busy); refresh() } }, enabled = !busy.value) { Text("Delete") } },
                dismissButton = { TextButton({ pendingDelete.value = null }) { Text("Cancel") } },
                title = { Text("Delete this note?") },
                text = { Text("\"${note.title}\" and its photos will be removed from this device.") },
            )
        }
        if (account) AccountDialog(onClose = { account = false })
        // This dialog shows errors only while the editor is closed; NoteEditor shows the same
        // error state inline.
        error.value?.takeIf { !editor.value }?.let { message ->
            AlertDialog(onDismissRequest = { error.value = null }, confirmButton = { TextButton({ error.value = null }) { Text("OK") } }, text = { Text(message) })
        }
    }
}
