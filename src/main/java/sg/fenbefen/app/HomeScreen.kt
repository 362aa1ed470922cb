package sg.fenbefen.app

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/*
 * Draws a two-part wordmark as two bold 28sp text pieces set side by side in one row, each in its
 * own color.
 */

@Composable
fun Wordmark() {
    // Arrangement.Start with no spacing puts the second piece right after the first, so they read
    // as one word.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Text("Note", fontSize = 28.sp, fontWeight = FontWeight.Black, color = Leaf)
        Text("Lah", fontSize = 28.sp, fontWeight = FontWeight.Black, color = Color(0xFF00A9B9))
    }
}

/*
 * Builds the notes home screen by keeping its UI state here and passing those state holders into
 * helper lambdas for the top bar, bottom bar and body. Open or closed flags for the create sheet,
 * filter, search and arrange modes survive recreation, while the menu dialog and the selected note
 * do not. The nickname and a one-time location read are passed to the body, along with heights
 * that scale with the user's font size. The menu dialog, note-action dialog and create sheet
 * appear whenever their state holders are set.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    notes: List<Note>, loading: Boolean, query: String, onQuery: (String) -> Unit,
    tab: String, onTab: (String) -> Unit, status: String, onCreate: (String) -> Unit,
    onOpen: (Note) -> Unit, onDelete: (Note) -> Unit,
    onAccount: () -> Unit,
    onPause: () -> Unit, onComplete: (Note) -> Unit = {}
) {
    val create = rememberSaveable { flagState() }
    val filter = rememberSaveable { filterState() }
    val search = rememberSaveable { flagState() }
    val arrange = rememberSaveable { flagState() }
    // These use plain remember, so an open menu or note selection is lost on configuration change,
    // unlike the saveable flags above.
    val showMenu = remember { mutableStateOf(false) }
    val selectedMenu = remember { mutableStateOf<Note?>(null) }
    val context = LocalContext.current
    val profile = remember { context.getSharedPreferences("profile", Context.MODE_PRIVATE) }
    // Read once on first composition; a missing key yields the default nickname.
    val nickname = rememberSaveable { nicknameState(profile) }
    // Location stays null when it cannot be read.
    val currentLocation = produceState<Location?>(initialValue = null) {
        // produceState has no keys, so the location is fetched once; any exception becomes null.
        value = runCatching { ReminderEngine.currentLocation(context) }.getOrNull()
    }
    // Heights follow the text size so layouts grow with larger fonts.
    val density = LocalDensity.current
    val fontScale = density.fontScale
    val coverHeight = 88.dp
    // sp to dp multiplies by fontScale, so at scale 1.5 the 40.sp title becomes 60.dp.
    val titleHeight = with(density) { 40.sp.toDp() }; val statusHeight = with(density) { 16.sp.toDp() }
    // At scale 1.0 this is 40+16+48+90 = 194.dp; at 1.5 it is 60+24+72+90 = 246.dp.
    val detailHeight = with(density) { 48.sp.toDp() }; val bodyHeight = titleHeight + statusHeight + detailHeight + 90.dp
    // At scale 1.0 a tile is 86+48 = 134.dp.
    val tileHeight = with(density) { 86.sp.toDp() } + 48.dp; val iconHeight = with(density) { 48.sp.toDp() }
    // The body receives both the full list and this list without completed notes.
    val notesShown = notes.filter { !it.completed }
    // Enabled only in arrange mode, so Back exits that mode instead of leaving the screen.
    BackHandler(arrange.value) { arrange.value = false }
    Scaffold(topBar = {
        HomeTopBar(showMenu, search, onTab)
    }, bottomBar = {
        HomeTabSurface(create, onTab, tab)
    }, containerColor = Cream) { pad ->
        HomeContent(notes, tab, nickname, fontScale, filter, tileHeight, iconHeight, density, notesShown, profile, onAccount, status, onPause, search, query, onQuery, arrange, loading, currentLocation, create, onOpen, bodyHeight, titleHeight, statusHeight, detailHeight, onComplete, onDelete, coverHeight, selectedMenu, pad)
    }
    if (showMenu.value) AlertDialog(onDismissRequest = { dismissMenu(showMenu) }, confirmButton = {
        CloseMenuButton(showMenu)
    }, title = {
        Text("Menu")
    }, text = {
        MenuOptions(filter, showMenu, onTab, onAccount)
    })
    // Any selected note opens this dialog; dismissing it clears the selection.
    selectedMenu.value?.let { selected -> AlertDialog(onDismissRequest = { selectedMenu.value = null }, confirmButton = { NoteMenuItem(onOpen, selected, selectedMenu) }, dismissButton = { ArrangeMenuItem(arrange, selectedMenu) }, title = { NoteTitle(selected) }, text = { Text("Choose an action for this note.") }) }
    if (create.value) ModalBottomSheet(onDismissRequest = { create.value = false }, containerColor = Color.White) { CreateNoteSheetContent(create, profile, onCreate) }
}

/*
 * Creates the home screen's state holders with default values, measures the distance from the
 * device to a note's reminder point, and draws the top bar and the raised white surface that holds
 * the tab content. The top bar writes only into the flags it is given and asks for a tab change
 * through onTab, while the surface hands create, onTab and tab unchanged to HomeScreenTabs.
 */
// State helpers for the home screen's flags, filter and nickname, the distance
// calculation, and the composables for the top bar and the tab surface.
private fun flagState(): MutableState<Boolean> = mutableStateOf(false)

private fun filterState(): MutableState<String> = mutableStateOf("Nearby")

/**
 * The nickname is read from the preferences once, when the state is built, and later edits to the
 * state are not saved back here. The default is used both when the key is missing and when the
 * stored value is null.
 */
private fun nicknameState(profile: SharedPreferences): MutableState<String> =
    mutableStateOf(profile.getString("nickname", "Tidy Tomato") ?: "Tidy Tomato")

// Distance in metres from the current location to the note's reminder location,
// or null when either is unknown or the coordinates are not valid.
internal fun distance(currentLocation: Location?, note: Note): Int? {
    val location = currentLocation ?: return null
    val lat = note.reminder.latitude ?: return null
    val lon = note.reminder.longitude ?: return null
    // NaN and infinite values fail isFinite. Out-of-range values fail the range checks, so a
    // latitude of 91.0 gives null instead of a distance.
    if (!lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
    val result = FloatArray(1)
    Location.distanceBetween(location.latitude, location.longitude, lat, lon, result)
    // The first result slot holds the distance in metres. toInt drops the fraction, so 152.9
    // becomes 152.
    return result[0].toInt()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeTopBar(showMenu: MutableState<Boolean>, search: MutableState<Boolean>, onTab: (String) -> Unit) {
    CenterAlignedTopAppBar(
        title = { Text("Note Lah", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) },
        navigationIcon = {
            TextButton(onClick = { showMenu.value = true }) {
                Text("Menu", color = Ink, fontWeight = FontWeight.SemiBold)
            }
        },
        actions = {
            IconButton(onClick = { search.value = !search.value }) {
                Text("Search", color = Ink, fontWeight = FontWeight.SemiBold)
            }
            IconButton(onClick = { onTab("Messages") }) {
                Text("Mail", color = Ink, fontWeight = FontWeight.SemiBold)
            }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = Cream)
    )
}

@Composable
private fun HomeTabSurface(create: MutableState<Boolean>, onTab: (String) -> Unit, tab: String) {
    Surface(color = Color.White, shadowElevation = 12.dp) {
        HomeScreenTabs(tab, onTab, create)
    }
}

/*
 * Draws a bottom row of three equal-width items and routes taps: Home and Me pass their label to
 * onTab, while the middle item sets the shared create flag to true. The item whose label equals
 * tab is tinted Leaf and the rest Muted. The caller owns both tab and create, and nothing here
 * sets create back to false.
 */
// Bottom tab row. The "Note+" item opens the note creator instead of switching tabs.
@Composable fun HomeScreenTabs(
    tab: String,
    onTab: (String) -> Unit,
    create: MutableState<Boolean>
) = Row(Modifier
    .fillMaxWidth()
    .navigationBarsPadding()
    .padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
    // Each label also serves as the tab identifier, since it is what onTab receives and what tab
    // is compared with, so renaming a label means changing the caller's tab values too.
    listOf(Pair("Home", "⌂"), Pair("Note+", "+"), Pair("Me", "●")).forEach { (label, icon) ->
        Column(
            Modifier
                .weight(1f)
                .clickable { if (label == "Note+") create.value = true else onTab(label) }
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (label == "Note+") {
                // This 60dp circle shows no caption, so its semantics description gives screen
                // readers a name for it.
                Surface(
                    modifier = Modifier
                        .size(60.dp)
                        .semantics { contentDescription = "Create new note" },
                    shape = CircleShape,
                    shadowElevation = 6.dp,
                    color = Leaf
                ) {}
            } else {
                // The fixed 48dp box keeps the Home and Me icons level with each other.
                Box(Modifier.height(48.dp), contentAlignment = Alignment.Center) {
                    DashboardIcon(name = label, tint = if (tab == label) Leaf else Muted)
                }
            }
            // Only Home and Me get captions; with tab equal to "Home", the Home caption is Leaf
            // and the Me caption is Muted.
            if (label != "Note+") {
                Text(
                    label,
                    color = if (tab == label) Leaf else Muted,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Muted is top-level, so other files in this package can use it.
 */
val Muted = Color(0xFF697A92)

/** The brand green of the wordmark, tabs and counts. */
val Leaf = Color(0xFF16B878)

/** The warm page background behind the home screen. */
val Cream = Color(0xFFFFFCF2)

/** Dark text for the top bar's actions. */
val Ink = Color(0xFF1F2A37)

/*
 * Compose building blocks for a home-screen menu and a per-note options dialog, which only write
 * to MutableState objects owned by the caller. The menu buttons set the filter and showMenu values
 * and call the caller's callbacks. The note dialog reads nothing from selectedMenu, but each of
 * its exits sets it to null before any follow-up action.
 */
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
internal fun NoteMenuItem(onOpen: (Note) -> Unit, note: Note, selectedMenu: MutableState<Note?>) {
    TextButton(
        onClick = {
            selectedMenu.value = null
            onOpen(note)
        }
    ) { Text("Open note") }
}

@Composable
internal fun ArrangeMenuItem(arrange: MutableState<Boolean>, selectedMenu: MutableState<Note?>) {
    TextButton(
        onClick = {
            selectedMenu.value = null
            arrange.value = true
        }
    ) { Text("Imperative/Declarative summary") }
}

@Composable
internal fun NoteTitle(note: Note) {
    Text(note.title)
}

private fun clearSelectedMenu(selectedMenu: MutableState<Note?>) {
    selectedMenu.value = null
}

private fun hideCreate(create: MutableState<Boolean>) {
    create.value = false
}
