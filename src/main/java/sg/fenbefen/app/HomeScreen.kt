/*
 * Draws a two-part wordmark as two bold 28sp text pieces set side by side in one row, each in its
 * own color.
 */
package sg.fenbefen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private val Muted = Color(0xFF697A92)

@Composable
fun Wordmark() {
    // Arrangement.Start with no spacing puts the second piece right after the first, so they read
    // as one word.
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Text("Note", fontSize = 28.sp, fontWeight = FontWeight.Black, color = leaf)
        Text("Lah", fontSize = 28.sp, fontWeight = FontWeight.Black, color = Color(0xFF00A9B9))
    }
}
