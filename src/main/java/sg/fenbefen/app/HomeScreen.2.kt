/*
 * Builds the notes home screen by keeping its UI state here and passing those state holders into
 * helper lambdas for the top bar, bottom bar and body. Open or closed flags for the create sheet,
 * filter, search and arrange modes survive recreation, while the menu dialog and the selected note
 * do not. The nickname and a one-time location read are passed to the body, along with heights
 * that scale with the user's font size. The menu dialog, note-action dialog and create sheet
 * appear whenever their state holders are set.
 */
package sg.fenbefen.app

import android.content.Context
import android.location.Location
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    notes: List<Note>, loading: Boolean, query: String, onQuery: (String) -> Unit,
    tab: String, onTab: (String) -> Unit, status: String, onCreate: (String) -> Unit,
    onOpen: (Note) -> Unit, onDelete: (Note) -> Unit,
    onAccount: () -> Unit,
    onPause: () -> Unit, onComplete: (Note) -> Unit = {}
) {
    val create = rememberSaveable { mutableStateOf(false) }
    val filter = rememberSaveable { mutableStateOf(false) }
    val search = rememberSaveable { mutableStateOf(false) }
    val arrange = rememberSaveable { mutableStateOf(false) }
    // These use plain remember, so an open menu or note selection is lost on configuration change,
    // unlike the saveable flags above.
    var showMenu = remember { mutableStateOf(false) }
    var selectedMenu = remember { mutableStateOf<Note?>(null) }
    val context = LocalContext.current
    val profile = remember { context.getSharedPreferences("profile", Context.MODE_PRIVATE) }
    // Read once on first composition; a missing key yields an empty string.
    val nickname = rememberSaveable { mutableStateOf(profile.getString("nickname", "").orEmpty()) }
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
        homeScreenLambda49(showMenu, search, onTab)
    }, bottomBar = {
        homeScreenLambda59(create, onTab, tab)
    }, containerColor = cream) { pad ->
        homeScreenLambda121(notes, tab, nickname, fontScale, filter, tileHeight, iconHeight, density, notesShown, profile, onAccount, status, onPause, search, query, onQuery, arrange, loading, currentLocation, create, onOpen, bodyHeight, titleHeight, statusHeight, detailHeight, onComplete, onDelete, coverHeight, selectedMenu, pad)
    }
    if (showMenu.value) AlertDialog(onDismissRequest = { homeScreenLambda123Lambda122(showMenu) }, confirmButton = {
        homeScreenLambda126(showMenu)
    }, title = {
        Text("Menu")
    }, text = {
        homeScreenLambda134(onAccount, filter, onTab, showMenu)
    })
    // Any selected note opens this dialog; dismissing it clears the selection.
    selectedMenu.value?.let { selected -> AlertDialog(onDismissRequest = { selectedMenu.value = null }, confirmButton = { homeScreenLambda144Lambda139(onOpen, selected, selectedMenu) }, dismissButton = { homeScreenLambda144Lambda142(arrange, selectedMenu) }, title = { homeScreenLambda144Lambda143(selected) }, text = { Text("Choose an action for this note.") }) }
    if (create.value) ModalBottomSheet(onDismissRequest = { create.value = false }, containerColor = Color.White) { homeScreenLambda154(create, profile, onCreate) }
}
