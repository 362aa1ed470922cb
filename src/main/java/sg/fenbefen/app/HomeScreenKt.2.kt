/*
 * Builds the header item at the top of the home grid in Compose, picking one of three layouts from
 * the tab string: a greeting with quick-action tiles for "Home", a profile with a nickname editor
 * and note counts for "Me", and a notification panel for any other tab. The MutableState holders
 * for filter, search, arrange and nickname are read during composition and written by click
 * handlers, so each change recomposes this header. After the tab-specific part come the optional
 * search field, filter bar, arrange bar and progress bar, always in that order.
 */
package sg.fenbefen.app

import android.content.SharedPreferences
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Secondary grey for captions, labels and the Discover text in all three tab layouts.
 */
private val Muted = Color(0xFF697A92)

// Top item of the home grid: the current tab's header section, then the search field,
// the active filter bar, the card-arranging bar and the loading indicator.
@Composable
internal fun LazyGridItemScope.homeHeader(
    tab: String,
    fontScale: Float,
    nicknameState: MutableState<String>,
    profile: SharedPreferences,
    onAccount: () -> Unit,
    query: String,
    onQuery: (String) -> Unit,
    loading: Boolean,
    filterState: MutableState<String>,
    tileHeight: Dp,
    iconHeight: Dp,
    active: List<*>,
    density: Density,
    notes: List<Note>,
    status: String,
    onPause: () -> Unit,
    searchState: MutableState<Boolean>,
    arrangeState: MutableState<Boolean>,
) {
    // spacedBy puts 16dp only between children that are actually emitted, so hidden sections leave
    // no gaps.
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Tabs are matched by string literal, so any value other than "Home" or "Me" gets the
        // notification layout, not just a tab named "Notifications".
        if (tab == "Home") {
            Text("🍅  Hi, ${nicknameState.value}! 👋", Modifier, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            val actions = listOf(
                Triple("Calendar", "📅", Color(0xFFDDF2FF)),
                Triple("Tasks", "📋", Color(0xFFFFF0DA)),
                Triple("To-Dos", "✓", Color(0xFFDDF9EA)),
                Triple("My Places", "📍", Color(0xFFE7EBFF))
            )
            // With the four actions, a font scale of 1.5 gives chunked(2), which is two rows of
            // two tiles, while 1.0 or exactly 1.4 gives a single row of four. Each tile has weight
            // 1f, so the tiles in a row share its width equally.
            val tilesPerRow = if (fontScale > 1.4f) 2 else 4
            actions.chunked(tilesPerRow).forEach { rowItems ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    rowItems.forEach { (name, icon, color) ->
                        Card(
                            // Tapping the selected quick action again returns to the Nearby filter.
                            onClick = { filterState.value = if (filterState.value == name) "Nearby" else name },
                            Modifier
                                .weight(1f)
                                .height(tileHeight),
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = color)
                        ) {
                            QuickActionTile(iconHeight, name, active, density, icon)
                        }
                    }
                }
            }
            // The Discover button has weight 1f, so it takes the free width and pushes the label
            // and chip to the row's end. Its handler receives the filter state.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                TextButton({ onDiscoverClick(filterState) }, Modifier.weight(1f)) { Text("Discover") }
                Text("Discover", color = Muted, fontSize = 18.sp)
                Surface(Modifier.padding(start = 8.dp), shape = RoundedCornerShape(14.dp), color = Color(0xFFDDEFFF)) { Text("Discover", Modifier) }
            }
            HorizontalDivider(color = Color(0xFFE9EEF5))
            // Only the "Nearby" and "Calendar" filters show a caption; every other filter shows
            // none here.
            if (filterState.value == "Nearby") Text("Your saved notes · distance appears after a location check", color = Muted, fontSize = 12.sp)
            if (filterState.value == "Calendar") Text("Nearby reminder windows · date-based calendar reminders are still in development", color = Muted, fontSize = 12.sp)
        } else if (tab == "Me") {
            Image(painterResource(R.drawable.fenbefen_logo), "FenbeFen logo", Modifier.size(140.dp).align(Alignment.CenterHorizontally))
            Text("🍅  ${nicknameState.value}", Modifier, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text("Your everyday memory companion", color = Muted)
            // The field displays nicknameState.value and routes each edit through saveNickname
            // with the preferences. The typed text appears only if that call updates the state.
            androidx.compose.material3.OutlinedTextField(
                nicknameState.value,
                { saveNickname(profile, nicknameState, it) },
                Modifier.fillMaxWidth(),
                label = { Text("Nickname") }
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.Top) {
                // Counts are recomputed on every composition. For three notes, where one is
                // completed and two have a non-blank place, the row shows 1, 2 and 3. A note can
                // count toward both Completed and Places, so the first two numbers need not add up
                // to the total.
                listOf(
                    notes.count { it.completed } to "Completed",
                    notes.count { it.place.isNotBlank() } to "Places",
                    notes.size to "Notes"
                ).forEach { (value, label) ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(value.toString(), color = leaf, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        Text(label, color = Muted, fontSize = 12.sp)
                    }
                }
            }
            Text("🔒 My Space · Only you can see these statistics", color = Muted, fontSize = 12.sp)
            // Edit, Stats and Share each hand the shared filter state to their own handler.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                TextButton({ onEditClick(filterState) }) { Text("Edit") }
                TextButton({ onStatsClick(filterState) }) { Text("Stats") }
                TextButton({ onShareClick(filterState) }) { Text("Share") }
            }
            OutlinedButton({ onAccount() }) { Text("Account") }
        } else {
            Text("Notifications", Modifier, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            Text("Your personal notification centre", color = Muted)
            // The status text and pause callback pass straight through to NotificationStatus on a
            // light-blue card.
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF4FF))) { NotificationStatus(status, onPause) }
            Text("Upcoming nearby reminders", Modifier, fontWeight = FontWeight.Bold)
            Text("Saved schedules are shown below. Delivered-alert history is not available yet.", color = Muted, fontSize = 12.sp)
        }
        // The caller owns the search text through query and onQuery, and this only decides whether
        // the field is shown. singleLine keeps Enter from adding line breaks.
        if (searchState.value) {
            androidx.compose.material3.OutlinedTextField(
                query,
                onQuery,
                Modifier.fillMaxWidth(),
                placeholder = { Text("Search") },
                singleLine = true,
                shape = RoundedCornerShape(24.dp)
            )
        }
        // "Nearby" and "All" count as unfiltered, and the "Messages" tab never shows the bar. Any
        // other filter shows the bar on every other tab. Tapping Tasks sets "Tasks" and shows the
        // bar with Clear, and tapping Tasks again sets "Nearby" and hides it.
        if (filterState.value !in listOf("Nearby", "All") && tab != "Messages") {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(filterState.value, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                TextButton({ clearFilter(filterState) }) { Text("Clear") }
            }
        }
        // The bar shows only while arrangeState is true, and its Arrange button passes that state
        // to toggleArrange.
        if (arrangeState.value) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Text("Edit cards", Modifier.weight(1f))
                TextButton({ toggleArrange(arrangeState) }) { Text("Arrange") }
            }
        }
        // This overload has no progress value, so the bar is indeterminate and appears below every
        // other section while loading is true.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

// The header item spans two grid cells.
internal fun LazyGridItemSpanScope.homeHeaderSpan(): GridItemSpan = GridItemSpan(2)
