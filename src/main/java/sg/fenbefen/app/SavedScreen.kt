/*
 * Shows a confirmation screen after a note is saved: a check mark, the note's title and a line
 * saying whether its nearby reminder is on. It holds no state and decides no navigation itself.
 * Each way forward (view the note, save another, go home) is a callback from the caller, and the
 * system back gesture uses the same callback as the home button.
 */
package sg.fenbefen.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SavedScreen(note: Note, onHome: () -> Unit, onView: () -> Unit, onAnother: () -> Unit) {
    // System back calls onHome, so the back gesture and the "Go to Home" button always end in the
    // same place.
    BackHandler(onBack = onHome)

    Surface(Modifier.fillMaxSize(), color = Cream) {
        // safeDrawingPadding comes first so the content clears system bars and cutouts, and the
        // 32dp padding is then added inside that safe area.
        Column(
            Modifier.safeDrawingPadding().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("✓", fontSize = 64.sp, fontWeight = FontWeight.Bold, color = Color(0xff00bf91))
            Text("📦", fontSize = 86.sp)
            Spacer(Modifier.height(24.dp))
            Text("Note saved!", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(18.dp))
            // The title is shown exactly as stored, with no trimming or fallback, so an empty
            // title leaves a blank line here.
            Text(note.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            // This line depends only on note.reminder.enabled. A reminder that is enabled but not
            // valid still shows "Nearby reminder enabled".
            Text(if (note.reminder.enabled) "Nearby reminder enabled" else "Saved privately on this device", color = Leaf)
            Spacer(Modifier.height(36.dp))
            // onView is passed as the button's onClick. Only this primary button has a fixed 52dp
            // height.
            Button(onView, Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(14.dp)) { Text("View note →") }
            OutlinedButton(onAnother, Modifier.fillMaxWidth().padding(top = 12.dp), shape = RoundedCornerShape(14.dp)) { Text("Save another note") }
            TextButton(onHome) { Text("Go to Home") }
        }
    }
}
