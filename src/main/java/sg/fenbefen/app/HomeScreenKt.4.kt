/*
 * Small helpers for a home screen. Each select function writes a fixed label into a shared filter
 * state, which TabPlaceholder later reads through getFilter to choose its hint text. Saving a
 * nickname trims the input, stores it in state, then persists the stored value to
 * SharedPreferences. ReminderStatus and TabPlaceholder only read their arguments and pass clicks
 * back through a callback or the create flag.
 */
package sg.fenbefen.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The colour for muted text and the helper lambdas and composables for the filter tabs,
// the reminder status card, the empty-grid placeholder and the nickname field.
// State accessors declared elsewhere in this file:
// fun setFilter(filter: MutableState<String>, s: String)
// fun getFilter(filter: MutableState<String>): String
// fun setCreate(create: MutableState<Boolean>, z: Boolean)
// fun setNickname(nickname: MutableState<String>, s: String)
// fun getNickname(nickname: MutableState<String>): String
// fun setArrange(arrange: MutableState<Boolean>, z: Boolean)
// fun setShowMenu(showMenu: MutableState<Boolean>, z: Boolean)

private val Muted = Color(0xFF697A92)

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
fun saveNickname(profile: SharedPreferences, nickname: MutableState<String>, it: String) {
    setNickname(nickname, it.take(40))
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
