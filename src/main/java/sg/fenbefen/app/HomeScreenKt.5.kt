/*
 * Builds the body of a bottom sheet that offers three note-creation modes (Speak, Type, Photo) as
 * colored, tappable surfaces. A tap clears the caller-owned create flag, saves the mode name under
 * "lastCreate" in the given SharedPreferences, and then passes the same name to onCreate.
 */
package sg.fenbefen.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Body of the "Create New Note" bottom sheet: one tappable surface per creation mode.
// Tapping closes the sheet, remembers the chosen mode and hands it to onCreate.
@Composable
private fun ColumnScope.CreateNoteSheetContent(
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
                RowSheetItem(icon, name, hint)
            }
        }
        // Adds 20dp of extra space below the last option, on top of the column's 24dp padding.
        Spacer(Modifier.height(20.dp))
    }
}
