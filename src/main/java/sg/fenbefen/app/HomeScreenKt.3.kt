/*
 * Renders one home-screen category tile in Compose, with a fixed-height icon area on top, then the
 * category name and a one-line count. The name string drives every branch. "Calendar" gets a drawn
 * page showing today's month and day in place of the symbol. The name also picks which predicate
 * counts the given notes, and whether the count reads "saved" or "active". Names that match no
 * case fall through to the place-based count.
 */
package sg.fenbefen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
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

/**
 * Draws one category tile: its icon or calendar block, its name, and the count of
 * matching notes.
 */
@Composable
private fun ColumnScope.NoteCategoryTile(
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
                            .background(leaf),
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

/**
 * This file-private grey is used for the count line.
 */
private val Muted = Color(0xFF697A92)
