package sg.fenbefen.app

import android.content.SharedPreferences
import android.location.Location
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

/*
 * Filters the notes by search text and a named filter, can reorder them by distance from the
 * current location, and shows them in a two-column lazy grid. A header row and an empty-state row
 * span both columns. Each note becomes a card with its own dropdown menu. One shared selected-note
 * state decides which card's menu is open. The menu's Complete and Delete actions close the menu
 * and then pass the note to the caller's callbacks.
 */
// Home screen body: the notes that match the search query and the selected filter,
// laid out in a two-column lazy grid below the top actions.
@Composable
internal fun HomeContent(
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
    arrangeState: MutableState<Boolean>,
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
            homeHeader(tab, fontScale, nicknameState, profile, onAccount, query, onQuery, loading, filterState, tileHeight, iconHeight, active, density, notes, status, onPause, searchState, arrangeState)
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
        if (!loading && homeNotes.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { TabPlaceholder(tab, createState, filterState) }
        // Note ids serve as keys, so ids must be unique within the list, and item state follows
        // each note when sorting moves it.
        items(homeNotes, key = { it.id }) { note ->
            Box {
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) { NoteCard(note, currentLocation, arrangeState.value, selectedMenuState, coverHeight, bodyHeight, titleHeight, statusHeight, detailHeight, onOpen, onDelete, onComplete) }
                // Because the menu compares ids, at most one card's menu is open, and opening
                // another replaces the shared selection.
                DropdownMenu(expanded = selectedMenuFor?.id == note.id, onDismissRequest = { selectedMenuFor = null }) {
                    // Clearing the selection before the callback closes the menu before the note
                    // is handed on, and the Delete item below does the same.
                    DropdownMenuItem(text = { MenuItemText("Complete") }, leadingIcon = { MenuItemIcon(Icons.Rounded.CheckCircle, "Complete", Modifier.size(statusHeight)) }, onClick = { selectedMenuFor = null; onComplete(note) })
                    DropdownMenuItem(text = { MenuItemText("Delete") }, leadingIcon = { MenuItemIcon(Icons.Rounded.Delete, "Delete", Modifier.size(statusHeight)) }, onClick = { selectedMenuFor = null; onDelete(note) })
                }
            }
        }
    }
}

/*
 * Builds the header item at the top of the home grid in Compose, picking one of three layouts from
 * the tab string: a greeting with quick-action tiles for "Home", a profile with a nickname editor
 * and note counts for "Me", and a notification panel for any other tab. The MutableState holders
 * for filter, search, arrange and nickname are read during composition and written by click
 * handlers, so each change recomposes this header. After the tab-specific part come the optional
 * search field, filter bar, arrange bar and progress bar, always in that order.
 */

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
    active: List<Note>,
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
                            NoteCategoryTile(name, icon, active, density, iconHeight)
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
            OutlinedTextField(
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
                        Text(value.toString(), color = Leaf, fontSize = 26.sp, fontWeight = FontWeight.Bold)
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
            // The status text and pause callback pass straight through to ReminderStatus on a
            // light-blue card.
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFEAF4FF))) { ReminderStatus(status, onPause) }
            Text("Upcoming nearby reminders", Modifier, fontWeight = FontWeight.Bold)
            Text("Saved schedules are shown below. Delivered-alert history is not available yet.", color = Muted, fontSize = 12.sp)
        }
        // The caller owns the search text through query and onQuery, and this only decides whether
        // the field is shown. singleLine keeps Enter from adding line breaks.
        if (searchState.value) {
            OutlinedTextField(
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

/*
 * Renders one home-screen category tile in Compose, with a fixed-height icon area on top, then the
 * category name and a one-line count. The name string drives every branch. "Calendar" gets a drawn
 * page showing today's month and day in place of the symbol. The name also picks which predicate
 * counts the given notes, and whether the count reads "saved" or "active". Names that match no
 * case fall through to the place-based count.
 */
/**
 * Draws one category tile: its icon or calendar block, its name, and the count of
 * matching notes.
 */
@Composable
internal fun ColumnScope.NoteCategoryTile(
    name: String,
    symbol: String,
    active: List<Note>,
    density: Density,
    iconHeight: Dp
) {
    // Padding and 7dp spacing are fixed, so the tile's total height depends on iconHeight and the
    // text line heights.
    Column(
        modifier = Modifier.padding(horizontal = 7.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Box(Modifier.fillMaxWidth().height(iconHeight), Alignment.Center) {
            // This is an exact string match, so a caller label spelled differently shows its
            // symbol instead of the calendar page.
            if (name == "Calendar") {
                // The date is read at composition time in the device's default time zone.
                val date = LocalDate.now()
                // The width comes from sp rather than dp, so the page scales with the user's font
                // size together with its text.
                Column(
                    Modifier
                        .width(with(density) { 44f.sp.toDp() })
                        .height(iconHeight)
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color.White)
                        .testTag("calendar-icon"),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The header strip takes 12sp of height, and the day box below takes the rest
                    // of iconHeight.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .height(with(density) { 12f.sp.toDp() })
                            .background(Leaf),
                        Alignment.Center
                    ) {
                        // Month.name is the uppercase English enum constant, so take(3) yields
                        // e.g. "JAN" regardless of locale. Font padding is turned off so 9sp text
                        // fits the 12sp strip.
                        Text(
                            date.month.name.take(3),
                            color = Color.White,
                            fontSize = 9.sp,
                            lineHeight = 12.sp,
                            maxLines = 1,
                            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                        )
                    }
                    // weight(1f) gives this box whatever height remains after the header strip.
                    Box(Modifier.fillMaxWidth().weight(1f), Alignment.Center) {
                        Text(
                            date.dayOfMonth.toString(),
                            fontSize = 21.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().testTag("calendar-day"),
                            lineHeight = 26.sp,
                            maxLines = 1,
                            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
                        )
                    }
                }
            } else {
                // The symbol is used only here, and the calendar branch ignores it.
                Text(symbol, color = Color(0xFF00BDB0), fontSize = 32.sp)
            }
        }
        Text(
            text = name,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 16.sp
        )
        // The predicates can overlap. For example, a note of kind "Task" whose body contains "☐"
        // is counted in both To-Dos and Tasks. A note counts under the else branch if it has a
        // non-blank place or a reminder latitude.
        val count = when (name) {
            "To-Dos" -> active.count { it.kind == "To-Do" || it.body.contains("☐") }
            "Calendar" -> active.count { it.reminder.enabled }
            "Tasks" -> active.count { it.kind == "Task" }
            else -> active.count { it.place.isNotBlank() || it.reminder.latitude != null }
        }
        // Only "My Places" reads "saved", so five matching notes there show "5 saved". Every other
        // name shows e.g. "5 active".
        Text(
            "$count ${if (name == "My Places") "saved" else "active"}",
            color = Muted,
            fontSize = 11.sp,
            lineHeight = 14.sp,
            maxLines = 1
        )
    }
}


/*
 * Small helpers for a home screen. Each select function writes a fixed label into a shared filter
 * state, which TabPlaceholder later reads through getFilter to choose its hint text. Saving a
 * nickname trims the input, stores it in state, then persists the stored value to
 * SharedPreferences. ReminderStatus and TabPlaceholder only read their arguments and pass clicks
 * back through a callback or the create flag.
 */

/**
 * Spans two grid columns, so an item fills a whole line only when the grid has two columns.
 */
private fun LazyGridItemSpanScope.fullLineSpan() = GridItemSpan(2)

fun selectNearbyFilter(filter: MutableState<String>) {
    setFilter(filter, "Nearby")
}

/**
 * Input is truncated before it is stored, so a 55-character entry keeps its first 40. The
 * preference is written from getNickname, so it always matches the state. apply() commits the
 * write in the background.
 */
fun saveNickname(profile: SharedPreferences, nickname: MutableState<String>, text: String) {
    setNickname(nickname, text.take(40))
    profile.edit().putString("nickname", getNickname(nickname)).apply()
}

fun selectAllFilter(filter: MutableState<String>) {
    setFilter(filter, "All")
}

fun selectVisualLibraryFilter(filter: MutableState<String>) {
    setFilter(filter, "Visual Library")
}

fun selectHistoryFilter(filter: MutableState<String>) {
    setFilter(filter, "History")
}

/**
 * Pressing the button only calls onPause, so the caller decides what pausing does.
 */
@Composable fun ColumnScope.ReminderStatus(status: String, onPause: () -> Unit) {
  Column(Modifier.padding(16.dp), Arrangement.Top, Alignment.Start) {
    Text("Reminder status", fontWeight = FontWeight.Bold); Text(status, fontSize = 13.sp); TextButton(onClick = onPause) { Text("Pause reminders") }
  }
}

fun selectNearbyTab(filter: MutableState<String>) {
    setFilter(filter, "Nearby")
}

fun collapseArrange(arrange: MutableState<Boolean>) {
    setArrange(arrange, false)
}

/**
 * tab and the filter choose the texts independently: with tab "Messages" and filter "Visual
 * Library", the Messages icon and title appear alongside the photo hint.
 */
@Composable fun LazyGridItemScope.TabPlaceholder(tab:String,create:MutableState<Boolean>,filter:MutableState<String>)=Column(Modifier.fillMaxWidth().padding(vertical=24.dp),Arrangement.spacedBy(12.dp),Alignment.CenterHorizontally){Text(if(tab=="Messages")"\uD83D\uDD14" else "\uD83D\uDCDD",fontSize=50.sp);Text(if(tab=="Messages")"You're all caught up" else "Your next little discovery starts here",fontWeight=FontWeight.Bold);Text(if(getFilter(filter)=="Visual Library")"Add a photo to a note to see it here." else "Tap + to save a thought, a task or a place.",color=Muted,fontSize=13.sp);Button({setCreate(create,true)}){Text("Write a Note")}}

/**
 * Compose lazy grids require unique keys, so note ids must not repeat among the shown items.
 */
fun noteKey(it: Note) = it.id

/**
 * Reading value during composition makes the caller recompose when the angle changes.
 */
fun currentAngle(angle: State<Float>) = angle.value

fun dismissMenu(showMenu: MutableState<Boolean>) {
    setShowMenu(showMenu, false)
}

/*
 * Builds the body of a bottom sheet that offers three note-creation modes (Speak, Type, Photo) as
 * colored, tappable surfaces. A tap clears the caller-owned create flag, saves the mode name under
 * "lastCreate" in the given SharedPreferences, and then passes the same name to onCreate.
 */
// Body of the "Create New Note" bottom sheet: one tappable surface per creation mode.
// Tapping closes the sheet, remembers the chosen mode and hands it to onCreate.
@Composable
internal fun ColumnScope.CreateNoteSheetContent(
    create: MutableState<Boolean>,
    profile: SharedPreferences,
    onCreate: (String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only this title is centered; the other children follow the column's Alignment.Start.
        Text("Create New Note", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.align(Alignment.CenterHorizontally))

        // Each entry pairs a (name, icon, hint) Triple with its background color. The name is both
        // the visible label and the value that gets saved and passed on, so renaming one changes
        // what callers receive.
        val options = listOf(
            Triple("Speak", "\ud83c\udf99", "Tell me what you want to remember") to Color(0xFFF0F2FF),
            Triple("Type", "\u2328", "Write it down \u00b7 Smart Template Gallery") to Color(0xFFEFF7FF),
            Triple("Photo", "\ud83d\udcf7", "Take a photo or choose from gallery") to Color(0xFFEEFAF5),
        )

        options.forEach { opt ->
            val (name, icon, hint) = opt.first
            val bg = opt.second
            // Because apply() writes asynchronously, the saved mode is readable in memory at once,
            // even before onCreate runs.
            Surface(
                onClick = { 
                    create.value = false
                    profile.edit().putString("lastCreate", name).apply()
                    onCreate(name) 
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = bg,
            ) {
                HomeEntryRow(icon, name, hint)
            }
        }
        // Adds 20dp of extra space below the last option, on top of the column's 24dp padding.
        Spacer(Modifier.height(20.dp))
    }
}

/*
 * Draws two home-screen pieces in Compose: an entry row with a large icon, bold name and muted
 * hint, and a banner showing one symbol picked from a note's title, body and kind.
 */

@Composable
internal fun HomeEntryRow(icon: String, name: String, hint: String) {
    Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        Text(icon, fontSize = 34.sp)
        Column { Text(name, fontWeight = FontWeight.Bold); Text(hint, color = Muted, fontSize = 13.sp) }
    }
}

@Composable
internal fun NoteIllustration(note: Note) {
    // Pick a symbol from keywords in the note's title and body, first match wins.
    val text = "${note.title} ${note.body}".lowercase()
    // Matches are substrings, so order decides: "Buy coffee" gets the cart, since the shopping
    // test runs before "coffee".
    val symbol = when {
        listOf("parcel", "collect", "delivery").any { it in text } -> "📦"
        listOf("shop", "buy", "grocer").any { it in text } -> "🛒"
        "coffee" in text -> "☕"
        "gym" in text || "exercise" in text -> "🏋"
        "book" in text -> "📚"
        // Kind is checked only after every keyword test, so a Task mentioning "gym" gets the
        // weight symbol.
        note.kind == "Task" -> "📋"
        "☐" in note.body -> "✓"
        else -> "📝"
    }
    // Full-width gradient strip of fixed height, with the symbol centred.
    Box(
        Modifier.fillMaxWidth().height(88.dp).background(Brush.linearGradient(listOf(Color(0xFFE4EEFF), Color(0xFFE1FAF3)))),
        contentAlignment = Alignment.Center,
    ) {
        Text(symbol, color = Color(0xFF00BBAC), fontSize = 42.sp)
    }
}

fun setFilter(filter: MutableState<String>, value: String) { filter.value = value }
fun getFilter(filter: MutableState<String>): String = filter.value
fun setCreate(create: MutableState<Boolean>, value: Boolean) { create.value = value }
fun setNickname(nickname: MutableState<String>, value: String) { nickname.value = value }
fun getNickname(nickname: MutableState<String>): String = nickname.value
fun setArrange(arrange: MutableState<Boolean>, value: Boolean) { arrange.value = value }
fun setShowMenu(showMenu: MutableState<Boolean>, value: Boolean) { showMenu.value = value }

// The header's buttons, each on the select helper that fits its name.
fun clearFilter(filter: MutableState<String>) = selectNearbyFilter(filter)
fun onDiscoverClick(filter: MutableState<String>) = selectAllFilter(filter)
fun onEditClick(filter: MutableState<String>) = selectNearbyTab(filter)
fun onStatsClick(filter: MutableState<String>) = selectHistoryFilter(filter)
fun onShareClick(filter: MutableState<String>) = selectVisualLibraryFilter(filter)
fun toggleArrange(arrange: MutableState<Boolean>) = setArrange(arrange, !arrange.value)

/** Same range rule as distance(): finite, latitude within ±90 and longitude within ±180. */
fun validMapPoint(lat: Double, lon: Double) = lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0

/** Metres below one kilometre, else kilometres with one decimal: 850 m, 1.2 km. */
fun formatDistance(metres: Int): String = if (metres < 1000) "$metres m" else "%.1f km".format(metres / 1000.0)

@Composable
fun MenuItemText(text: String) = Text(text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

@Composable
fun MenuItemIcon(icon: ImageVector, description: String, modifier: Modifier = Modifier) = Icon(icon, description, modifier, tint = Ink)

/** Shows the photo files side by side at the given height; a file that can't be read is left out. */
@Composable
fun PhotoStrip(photos: List<String>, height: Dp, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().height(height), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        photos.forEach { path ->
            val bitmap = remember(path) { BitmapFactory.decodeFile(path)?.asImageBitmap() }
            if (bitmap != null) Image(bitmap, "Note photo", Modifier.weight(1f).fillMaxHeight(), contentScale = ContentScale.Crop)
        }
    }
}
