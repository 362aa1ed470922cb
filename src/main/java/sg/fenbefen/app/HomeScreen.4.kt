/*
 * Draws a bottom row of three equal-width items and routes taps: Home and Me pass their label to
 * onTab, while the middle item sets the shared create flag to true. The item whose label equals
 * tab is tinted Leaf and the rest Muted. The caller owns both tab and create, and nothing here
 * sets create back to false.
 */
package sg.fenbefen.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bottom tab row. The "Note+" item opens the note creator instead of switching tabs.
@Composable fun HomeScreenTabs(
    tab: String,
    onTab: (String) -> Unit,
    create: MutableState<Boolean>
) = Row(Modifier
    .fillMaxWidth()
    .navigationBarsPadding()
    .padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
    // Each label also serves as the tab identifier, since it is what onTab receives and what tab
    // is compared with, so renaming a label means changing the caller's tab values too.
    listOf(Pair("Home", "⌂"), Pair("Note+", "+"), Pair("Me", "●")).forEach { (label, icon) ->
        Column(
            Modifier
                .weight(1f)
                .clickable { if (label == "Note+") create.value = true else onTab(label) }
                .padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (label == "Note+") {
                // This 60dp circle shows no caption, so its semantics description gives screen
                // readers a name for it.
                Surface(
                    modifier = Modifier
                        .size(60.dp)
                        .semantics { contentDescription = "Create new note" },
                    shape = CircleShape,
                    shadowElevation = 6.dp,
                    color = Leaf
                ) {}
            } else {
                // The fixed 48dp box keeps the Home and Me icons level with each other.
                Box(Modifier.height(48.dp), contentAlignment = Alignment.Center) {
                    DashboardIcon(icon = label, color = if (tab == label) Leaf else Muted)
                }
            }
            // Only Home and Me get captions; with tab equal to "Home", the Home caption is Leaf
            // and the Me caption is Muted.
            if (label != "Note+") {
                Text(
                    label,
                    color = if (tab == label) Leaf else Muted,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Muted is top-level, so other files in this package can use it.
 */
val Muted = Color(0xFF697A92)
