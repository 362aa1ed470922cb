/*
 * Draws one note as a card inside the caller's Column: a cover of fixed height, a body of fixed
 * height and, in arrange mode, a delete button below them. Every section height comes from the
 * caller, so the content never resizes the card. Taps go back through callbacks. The "⋯" glyph
 * writes the note into the shared selectedMenu state. The main button calls onComplete or onOpen,
 * depending on completion, and the delete button calls onDelete.
 */
package sg.fenbefen.app

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content of a note card on the home screen: cover with distance badge, text body and action button.
@Composable
fun ColumnScope.NoteCard(
    note: Note,
    currentLocation: Location?,
    arrange: Boolean,
    selectedMenu: MutableState<Note?>,
    coverHeight: Dp,
    bodyHeight: Dp,
    titleHeight: Dp,
    statusHeight: Dp,
    detailHeight: Dp,
    onOpen: (Note) -> Unit,
    onDelete: (Note) -> Unit,
    onComplete: (Note) -> Unit
) {
    Box(Modifier.fillMaxWidth().height(coverHeight).background(Color(0xFFE4EEFF))) {
        // Only the first photo is used, so a note with several photos still gets a single-image
        // cover. A note with no photos gets the illustration instead.
        if (note.photos.isNotEmpty()) PhotoStrip(note.photos.take(1), height = coverHeight) else NoteIllustration(note)
        // No badge is drawn whenever distance returns null.
        distance(currentLocation, note)?.let { d ->
            Surface(Modifier.align(Alignment.TopEnd).padding(7.dp), shape = RoundedCornerShape(20.dp), color = Color.White.copy(alpha = .94f)) {
                Text(formatDistance(d), Modifier.padding(horizontal = 9.dp, vertical = 5.dp), color = Color(0xFF2563EB), fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            }
        }
    }
    Column(Modifier.fillMaxWidth().height(bodyHeight).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth().height(titleHeight), verticalAlignment = Alignment.Top) {
            Text(note.title, Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Bold, fontSize = 15.sp, lineHeight = 20.sp)
            // Setting selectedMenu to this note lets whoever owns that state show the menu for it.
            // The content description gives screen readers a label for the glyph.
            Text("⋯", Modifier.clickable { selectedMenu.value = note }.semantics { contentDescription = "More actions for ${note.title}" }.padding(start = 5.dp))
        }
        // Status label: completed first, then reminder, then the kind of note
        Text(when { note.completed -> "✓ Completed"; note.reminder.enabled -> "🔔 Nearby reminder"; note.kind == "Task" -> "📋 Task"; note.kind == "To-Do" || note.body.contains("☐") -> "✓ To-Do"; else -> "📌 Save for later" }, Modifier.height(statusHeight), color = Muted, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Blank parts are dropped before joining. For example, place "" and body "Buy milk" give
        // just "Buy milk", with no leading empty line.
        Text(listOf(note.place, note.body).filter { it.isNotBlank() }.joinToString("\n"), Modifier.height(detailHeight), color = Muted, fontSize = 11.sp, lineHeight = 16.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        // The weighted spacer pushes the action button to the bottom of the body, however little
        // text sits above it.
        Spacer(Modifier.weight(1f))
        val isDone = note.completed
        // Putting the note id in the test tag lets UI tests find each card's button separately.
        Surface(onClick = { if (isDone) onOpen(note) else onComplete(note) }, Modifier.fillMaxWidth().height(44.dp).testTag("card-action-${note.id}"), shape = RoundedCornerShape(12.dp), color = Color(0xFFEAF4FF)) {
            Box(contentAlignment = Alignment.Center) {
                Text(if (isDone) "Open note" else "✓ Mark done", fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1, color = if (isDone) Color(0xFF2563EB) else Leaf)
            }
        }
    }
    // This button sits outside the body Column, so it adds 44 dp below the fixed heights, and only
    // while arrange is true.
    if (arrange) TextButton({ onDelete(note) }, Modifier.fillMaxWidth().height(44.dp)) { Text("Delete note", color = Color.Red) }
}
