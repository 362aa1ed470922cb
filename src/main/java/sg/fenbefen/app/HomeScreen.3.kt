/*
 * Creates the home screen's state holders with default values, measures the distance from the
 * device to a note's reminder point, and draws the top bar and the raised white surface that holds
 * the tab content. The top bar writes only into the flags it is given and asks for a tab change
 * through onTab, while the surface hands create, onTab and tab unchanged to homeTabContent.
 */
package sg.fenbefen.app

import android.content.SharedPreferences
import android.location.Location
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
private fun distance(currentLocation: State<Location?>, note: Note): Int? {
    val location = currentLocation.value ?: return null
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

@Composable
private fun HomeTopBar(showMenu: androidx.compose.runtime.MutableState<Boolean>, search: androidx.compose.runtime.MutableState<Boolean>, onTab: (String) -> Unit) {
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
private fun HomeTabSurface(create: androidx.compose.runtime.MutableState<Boolean>, onTab: (String) -> Unit, tab: String) {
    Surface(color = Color.White, shadowElevation = 12.dp) {
        homeTabContent(create, onTab, tab)
    }
}
