/*
 * Filters the notes by search text and a named filter, can reorder them by distance from the
 * current location, and shows them in a two-column lazy grid. A header row and an empty-state row
 * span both columns. Each note becomes a card with its own dropdown menu. One shared selected-note
 * state decides which card's menu is open. The menu's Complete and Delete actions close the menu
 * and then pass the note to the caller's callbacks.
 */
package sg.fenbefen.app

import android.content.SharedPreferences
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Home screen body: the notes that match the search query and the selected filter,
// laid out in a two-column lazy grid below the top actions.
@Composable
private fun HomeContent(
    notes: List<Note>,
    tab: String,
    nicknameState: MutableState<String>,
    fontScale: Float,
    filterState: MutableState<String>,
    tileHeight: Dp,
    iconHeight: Dp,
    density: Density,
    active: List<Note>,
    profile: SharedPreferences,
    onAccount: () -> Unit,
    status: String,
    onPause: () -> Unit,
    searchState: MutableState<Boolean>,
    query: String,
    onQuery: (String) -> Unit,
    arrangeState: MutableState<String>,
    loading: Boolean,
    currentLocationState: State<Location?>,
    createState: MutableState<Boolean>,
    onOpen: (Note) -> Unit,
    bodyHeight: Dp,
    titleHeight: Dp,
    statusHeight: Dp,
    detailHeight: Dp,
    onComplete: (Note) -> Unit,
    onDelete: (Note) -> Unit,
    coverHeight: Dp,
    selectedMenuState: MutableState<Note?>,
    inset: PaddingValues,
) {
    // Reading these delegates during composition makes the grid recompose when the filter, the
    // location or the open menu changes.
    val filter by filterState
    val currentLocation by currentLocationState
    var selectedMenuFor by selectedMenuState
    // Title, place and body are joined with spaces and matched without regard to case, so an empty
    // query keeps every note and the filter alone decides.
    val filtered = notes.filter { "${it.title} ${it.place} ${it.body}".contains(query, ignoreCase = true) }.filter { note ->
        // Completed notes only show up in "History"; every other filter hides them.
        when (filter) {
            "Nearby" -> !note.completed
            "To-Dos" -> !note.completed && (note.kind == "To-Do" || note.body.contains("\u2610") || note.body.contains("\u2611"))
            "History" -> note.completed
            "Visual Library" -> !note.completed && note.photos.isNotEmpty()
            "My Places" -> !note.completed && (note.place.isNotBlank() || note.reminder.latitude != null)
            "Calendar" -> !note.completed && note.reminder.enabled
            "Tasks" -> !note.completed && note.kind == "Task"
            else -> !note.completed
        }
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().padding(inset),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The top actions take a full-width row above the two note columns.
        item(span = { GridItemSpan(maxLineSpan) }) {
            HomeTopActions(tab, fontScale, nicknameState, profile, onAccount, query, onQuery, loading, filterState, tileHeight, iconHeight, active, density, notes, status, onPause, searchState, arrangeState)
        }
        // The "Messages" tab takes precedence: it ignores the query and the filter and lists only
        // active notes whose reminder is enabled. Otherwise "Nearby" sorts the filtered notes by
        // straight-line distance in metres.
        val homeNotes = if (tab == "Messages") active.filter { it.reminder.enabled } else if (filter == "Nearby") filtered.sortedBy { note ->
            val target = note.reminder.latitude?.let { lat -> note.reminder.longitude?.let { lng -> Location("target").apply { latitude = lat; longitude = lng } } }
            // A note with no latitude or longitude gets Float.MAX_VALUE and sinks to the end, and
            // so does every note while the current location is null. Because sortedBy is stable,
            // those notes keep their prior order. Example: notes at 2 km, unknown and 500 m come
            // out as 500 m, 2 km, unknown.
            target?.let { currentLocation?.distanceTo(it) } ?: Float.MAX_VALUE
        } else filtered
        // Checking loading keeps the empty state hidden until notes have had a chance to arrive.
        if (!loading && homeNotes.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyState(tab, createState, filterState) }
        // Note ids serve as keys, so ids must be unique within the list, and item state follows
        // each note when sorting moves it.
        items(homeNotes, key = { it.id }) { note ->
            Box {
                NoteCard(note, arrangeState, onOpen, coverHeight, bodyHeight, currentLocation, titleHeight, statusHeight, detailHeight, { selectedMenuFor = note })
                // Because the menu compares ids, at most one card's menu is open, and opening
                // another replaces the shared selection.
                DropdownMenu(expanded = selectedMenuFor?.id == note.id, onDismissRequest = { selectedMenuFor = null }) {
                    // Clearing the selection before the callback closes the menu before the note
                    // is handed on, and the Delete item below does the same.
                    DropdownMenuItem(text = { MotionMicroText("Complete") }, leadingIcon = { MotionHero(Icons.Rounded.CheckCircle, "Complete", Modifier.size(statusHeight)) }, onClick = { selectedMenuFor = null; onComplete(note) })
                    DropdownMenuItem(text = { MotionMicroText("Delete") }, leadingIcon = { MotionHero(Icons.Rounded.Delete, "Delete", Modifier.size(statusHeight)) }, onClick = { selectedMenuFor = null; onDelete(note) })
                }
            }
        }
    }
}
