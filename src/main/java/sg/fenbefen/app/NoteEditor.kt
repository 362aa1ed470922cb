/*
 * The note editor: title, place and body, the kind that the home filters read, up to three photos
 * (picked or taken), and the nearby reminder (a place found by address or set with a map pin, the
 * radius, the time window and the weekdays). Save runs saveNote; an edit keeps the note's id.
 */
package sg.fenbefen.app

import android.Manifest
import android.location.Address
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Every form value is remembered with the selected note's id as key, so opening another note
 * resets the form. A new note (key null) starts from draftText, which Cancel and Back clear. Save
 * hands the current values to saveNote and takes a non-null savedNote afterwards as success.
 */
@Composable
fun NoteEditor(
    selected: Note?, draftText: MutableState<String?>, pickPhotos: MutableState<Boolean>, store: NoteStore,
    version: MutableIntState, editor: MutableState<Boolean>, savedNote: MutableState<Note?>,
    error: MutableState<String?>, busy: MutableState<Boolean>, onSaved: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val key = selected?.id
    // With no selected note, the title is the draft's first line cut to 60 characters. For
    // example, a draft "Buy milk\nand bread" gives the title "Buy milk", while the body keeps the
    // whole draft.
    var title by remember(key) { mutableStateOf(selected?.title ?: draftText.value?.lineSequence()?.first()?.take(60).orEmpty()) }
    var place by remember(key) { mutableStateOf(selected?.place.orEmpty()) }
    var body by remember(key) { mutableStateOf(selected?.body ?: draftText.value.orEmpty()) }
    // The voice card suggests a Task for spoken notes.
    var kind by remember(key) { mutableStateOf(selected?.kind ?: if (draftText.value != null) "Task" else "Note") }
    // This is a MutableState because importPickedPhotos and importCameraPhoto receive the state
    // itself.
    val photos = remember(key) { mutableStateOf(selected?.photos.orEmpty()) }
    var reminder by remember(key) { mutableStateOf(selected?.reminder ?: ReminderSettings()) }
    val photoError = remember { mutableStateOf<String?>(null) }
    // importing is set true before each import is launched and gates the photo buttons and Save.
    // Like photoError, it is not keyed on the note id.
    val importing = remember { mutableStateOf(false) }
    // The contract caps a single pick at three images; a cancelled pick returns an empty list and
    // starts nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris ->
        if (uris.isNotEmpty()) { importing.value = true; scope.launch { importPickedPhotos(uris, photos, context, photoError, importing) } }
    }
    // TakePicturePreview returns a Bitmap thumbnail, or null on cancel, which starts nothing.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        if (bitmap != null) { importing.value = true; scope.launch { importCameraPhoto(bitmap, context, photos, photoError, importing) } }
    }
    // The create sheet's "Photo" opens the picker once, as the editor appears.
    LaunchedEffect(Unit) { if (pickPhotos.value) { pickPhotos.value = false; picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) } }
    // System back does what Cancel does: it closes the editor and drops the draft without saving,
    // instead of leaving the activity.
    BackHandler { editor.value = false; draftText.value = null }

    Surface(Modifier.fillMaxSize(), color = Cream) {
        Column(Modifier.safeDrawingPadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row {
                TextButton({ editor.value = false; draftText.value = null }) { Text("Cancel") }
                Text(if (selected == null) "New note" else "Edit note", Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold)
            }
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
            OutlinedTextField(place, { place = it }, Modifier.fillMaxWidth(), label = { Text("Place") }, singleLine = true)
            OutlinedTextField(body, { body = it }, Modifier.fillMaxWidth(), label = { Text("Note") }, minLines = 3)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("Note", "Task", "To-Do").forEach { option -> FilterChip(kind == option, { kind = option }, { Text(option) }) }
            }
            Text("Photos (${photos.value.size}/3)", fontWeight = FontWeight.Bold)
            if (photos.value.isNotEmpty()) PhotoStrip(photos.value, 96.dp)
            // Removal is by value, since List minus drops the first equal entry: with paths [a, b,
            // a], removing a leaves [b, a].
            photos.value.forEachIndexed { index, path ->
                TextButton({ photos.value = photos.value - path }) { Text("Remove photo ${index + 1}") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both photo sources are disabled at three photos and while an import runs.
                OutlinedButton({ picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }, enabled = photos.value.size < 3 && !importing.value) { Text("Add photos") }
                OutlinedButton({ camera.launch(null) }, enabled = photos.value.size < 3 && !importing.value) { Text("Take photo") }
            }
            photoError.value?.let { Text(it, color = Color.Red) }
            ReminderSection(reminder) { reminder = it }
            // This checks the saved note's photos, not the edited list, so photos added in this
            // session do not make the upload button appear.
            if (selected != null && selected.photos.isNotEmpty()) UploadPhotosButton(selected)
            error.value?.let { Text(it, color = Color.Red) }
            Button({
                // busy disables Save before saveNote starts, and error is cleared so that an old
                // message does not stay beside a new attempt.
                busy.value = true; error.value = null
                scope.launch {
                    saveNote(selected, title, place, body, photos.value, reminder, kind, store, version, editor, draftText, savedNote, error, busy)
                    // Only a non-null savedNote after saveNote counts as success, and only then
                    // does the caller's refresh run.
                    if (savedNote.value != null) onSaved()
                }
            }, Modifier.fillMaxWidth().height(52.dp), enabled = !busy.value && !importing.value && title.isNotBlank()) { Text("Save") }
        }
    }
}

/**
 * The caller's reminder is only read here: each control builds a copy and passes it to onChange.
 */
@Composable
private fun ReminderSection(reminder: ReminderSettings, onChange: (ReminderSettings) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The result callback is empty, so the switch state does not depend on what the user grants.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    val address = remember { mutableStateOf("") }
    val matches = remember { mutableStateOf<List<Address>>(emptyList()) }
    val message = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val live = remember { mutableStateOf(true) }
    // The last launched geocode job is kept so that, with live, it goes to LiveSearchDisposable
    // when the section leaves the composition.
    val searchJob = remember { mutableStateOf<Job?>(null) }
    DisposableEffect(Unit) { onDispose { LiveSearchDisposable(live, searchJob).dispose() } }
    // The clock fields keep their own raw text, so text that parseClock rejects can stay on screen
    // while the reminder keeps its last accepted minute. Both texts are read from reminder only
    // once.
    var startText by remember { mutableStateOf(clockText(reminder.startMinute)) }
    var endText by remember { mutableStateOf(clockText(reminder.endMinute)) }

    Text("Nearby reminder", fontWeight = FontWeight.Bold)
    Row {
        Text(if (reminder.enabled) "On" else "Off", Modifier.padding(end = 12.dp, top = 12.dp))
        Switch(reminder.enabled, { on ->
            onChange(reminder.copy(enabled = on))
            // Enabling asks for what ReminderEngine.status names: location, all the time, and notifications.
            if (on) permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS))
        })
    }
    OutlinedTextField(address.value, { address.value = it }, Modifier.fillMaxWidth(), label = { Text("Find a place by address") }, singleLine = true)
    OutlinedButton({
        // searching disables the button while geocodeSearch runs, and message is cleared so that
        // an old result text does not linger.
        searching.value = true; message.value = ""
        searchJob.value = scope.launch { geocodeSearch(context, address.value, matches, message, searching) }
    }, enabled = !searching.value && address.value.isNotBlank()) { Text(if (searching.value) "Searching…" else "Search address") }
    // Picking a match sets latitude and longitude together and empties the list, so the choices
    // disappear.
    matches.value.forEach { match ->
        TextButton({ onChange(reminder.copy(latitude = match.latitude, longitude = match.longitude)); matches.value = emptyList() }) {
            // getAddressLine(0) can be null. The fallback prints the coordinates to five decimals,
            // so 1.3 and 103.8 show as "1.30000, 103.80000".
            Text(match.getAddressLine(0) ?: "%.5f, %.5f".format(match.latitude, match.longitude))
        }
    }
    if (message.value.isNotEmpty()) Text(message.value)
    Text(reminder.latitude?.let { "Pin: %.5f, %.5f".format(it, reminder.longitude) } ?: "No place set")
    // The map, and with it tap-to-pin, appears only while the reminder is on; address search works
    // either way.
    if (reminder.enabled) ReminderMap(reminder, onChange)
    Text("Radius: ${reminder.radius} m")
    // The radius spans 100 to 1000 m, and toInt truncates, so a slider value of 250.7 stores 250.
    Slider(reminder.radius.toFloat(), { onChange(reminder.copy(radius = it.toInt())) }, valueRange = 100f..1000f)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(startText, { startText = it; parseClock(it)?.let { m -> onChange(reminder.copy(startMinute = m)) } }, Modifier.weight(1f), label = { Text("From (HH:mm)") }, singleLine = true)
        OutlinedTextField(endText, { endText = it; parseClock(it)?.let { m -> onChange(reminder.copy(endMinute = m)) } }, Modifier.weight(1f), label = { Text("To (HH:mm)") }, singleLine = true)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // Chips map to weekdays 1 (Monday) to 7 (Sunday) through index + 1, which tells the two T
        // and two S chips apart. A tap toggles its day, so with {1, 2} tapping W gives {1, 2, 3}.
        listOf("M", "T", "W", "T", "F", "S", "S").forEachIndexed { index, label ->
            val day = index + 1
            FilterChip(day in reminder.weekdays, { onChange(reminder.copy(weekdays = if (day in reminder.weekdays) reminder.weekdays - day else reminder.weekdays + day)) }, { Text(label) })
        }
    }
}

/** The Play services map: a tap sets the pin. */
@Composable
private fun ReminderMap(reminder: ReminderSettings, onChange: (ReminderSettings) -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // The tap listener and the marker code read current, the latest reminder, rather than the
    // value captured when they were set. A captured copy would undo later changes, such as a new
    // radius, on the next tap.
    val current by rememberUpdatedState(reminder)
    // The MapView is made once, with onCreate given an empty Bundle, so no saved map state is
    // restored. The observer below forwards only start, resume, pause and stop.
    val view = remember { MapView(context).apply { onCreate(Bundle()) } }
    DisposableEffect(owner, view) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> view.onStart(); Lifecycle.Event.ON_RESUME -> view.onResume()
                Lifecycle.Event.ON_PAUSE -> view.onPause(); Lifecycle.Event.ON_STOP -> view.onStop()
                else -> Unit
            }
        }
        owner.lifecycle.addObserver(observer)
        // When the effect ends, on leaving the composition or on a new owner, the observer and
        // view go to MapViewDisposable.
        onDispose { MapViewDisposable(owner, observer, view).dispose() }
    }
    // This update block runs on each recomposition: it clears the map and redraws the pin from
    // current, so the marker follows the settings.
    AndroidView({ view }, Modifier.fillMaxWidth().height(200.dp)) { map ->
        map.getMapAsync { google ->
            google.clear()
            // longitude!! relies on latitude and longitude being set together, as every copy in
            // this file does.
            current.latitude?.let { lat -> google.addMarker(MarkerOptions().position(LatLng(lat, current.longitude!!))) }
            // Taps that fail validMapPoint are ignored and leave the pin where it was.
            google.setOnMapClickListener { point -> if (validMapPoint(point.latitude, point.longitude)) onChange(current.copy(latitude = point.latitude, longitude = point.longitude)) }
        }
    }
}
