/*
 * Draws two home-screen pieces in Compose: an entry row with a large icon, bold name and muted
 * hint, and a banner showing one symbol picked from a note's title, body and kind.
 */
package sg.fenbefen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Secondary text colour, used here for entry hints.
 */
val Muted = Color(0xFF697A92)

@Composable
private fun HomeEntryRow(icon: String, name: String, hint: String) {
    Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        Text(icon, fontSize = 34.sp)
        Column { Text(name, fontWeight = FontWeight.Bold); Text(hint, color = Muted, fontSize = 13.sp) }
    }
}

@Composable
private fun NoteIllustration(note: Note) {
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
