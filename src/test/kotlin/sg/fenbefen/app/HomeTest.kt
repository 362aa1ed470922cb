/*
 * Robolectric UI tests of the home screen. Each test writes its notes straight into NoteStore,
 * launches MainActivity and waits up to 15 s for titles to show. The cases cover opening a note
 * from a "noteId" extra, search, the menu filters, tiles and Mail, the Me tab's nickname across
 * two launches, and the nearby order from a fixed fused location.
 */
package sg.fenbefen.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Each call opens its own store and closes it, so the rows are written before the activity's
     * store loads them.
     */
    private fun save(vararg notes: Note) {
        val store = NoteStore(ApplicationProvider.getApplicationContext())
        notes.forEach(store::save); store.close()
    }

    @Test
    fun startListsSavedNotesAndOpensNoteFromExtra() {
        save(Note("1", "Older note", "", "", emptyList(), 1), Note("2", "Newer note", "", "", emptyList(), 2))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(15000) { compose.onAllNodesWithText("Newer note").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Newer note").assertExists()
            compose.onNodeWithText("Older note").assertExists()
        }
        // "Edit note" is the editor header that shows only when the loaded list holds a note with
        // the selected id.
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("noteId", "1")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithText("Edit note").assertExists()
            compose.onNodeWithText("Older note").assertExists()
        }
    }

    /**
     * This is an exact-text match over every node, so a title inside a longer text does not count.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each sample carries one trait the filters read: kind, a photo path, completed, a To-Do body,
     * or an enabled reminder with coordinates. updated runs from 5 down to 1.
     */
    private val sample = arrayOf(
        Note("1", "Milk run", "Market", "", emptyList(), 5, kind = "Task"),
        Note("2", "Photo memo", "", "", listOf("/none.jpg"), 4),
        Note("3", "Done thing", "", "", emptyList(), 3, completed = true),
        Note("4", "Todo list", "", "☐ eggs", emptyList(), 2, kind = "To-Do"),
        Note("5", "Calendar thing", "", "", emptyList(), 1, ReminderSettings(1.3, 103.8, enabled = true)),
    )

    @Test
    fun findNotesBySearchMenuFiltersTilesAndMail() {
        save(*sample)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(15000) { shown("Milk run") }
            assertFalse(shown("Done thing"))
            compose.onNodeWithText("Search").performClick()
            compose.onNode(hasText("Search") and hasSetTextAction()).performTextInput("milk")
            compose.waitUntil(15000) { !shown("Todo list") }
            assertTrue(shown("Milk run"))
            // The search field now shows the query, so it is found by "milk" and emptied before
            // the menu filters run.
            compose.onNode(hasText("milk") and hasSetTextAction()).performTextReplacement("")
            for ((filter, only) in listOf("History" to "Done thing", "Visual Library" to "Photo memo")) {
                compose.onNodeWithText("Menu").performClick()
                compose.onNodeWithText(filter).performClick()
                compose.waitUntil(15000) { visible() == listOf(only) }
            }
            compose.onNodeWithText("Menu").performClick()
            compose.onNodeWithText("All").performClick()
            compose.waitUntil(15000) { visible().size == 4 }
            // Each tile narrows the list, and Clear undoes it before the next tile. My Places
            // expects both the note with a place name and the note with coordinates.
            for ((tile, only) in listOf("Tasks" to listOf("Milk run"), "To-Dos" to listOf("Todo list"), "Calendar" to listOf("Calendar thing"), "My Places" to listOf("Milk run", "Calendar thing"))) {
                compose.onNodeWithText(tile).performClick()
                compose.waitUntil(15000) { visible() == only }
                compose.onNodeWithText("Clear").performClick()
            }
            compose.onNodeWithText("2 saved").assertExists()
            compose.onNodeWithText("Mail").performClick()
            compose.waitUntil(15000) { shown("Your personal notification centre") }
            assertEquals(listOf("Calendar thing"), visible())
        }
    }

    /**
     * This returns the shown titles in sample order, not screen order, so a comparison checks
     * which notes show, not where they are.
     */
    private fun visible() = sample.map { it.title }.filter(::shown)

    @Test
    fun meTabKeepsNicknameAndCountsNotes() {
        save(*sample)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Me").performClick()
            // The nickname starts as Tidy Tomato and 5 is expected as the count. The replacement
            // must be stored, since the second launch expects it back.
            compose.waitUntil(15000) { shown("Tidy Tomato") && shown("5") }
            compose.onNode(hasText("Tidy Tomato") and hasSetTextAction()).performTextReplacement("Kopi Cat")
            compose.onNodeWithText("Completed").assertExists()
            compose.onNodeWithText("Places").assertExists()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Me").performClick()
            compose.waitUntil(15000) { shown("🍅  Kopi Cat") }
        }
    }

    /** Play services' fused location, which no Play services app answers here: a fixed place in Singapore. */
    @Implements(LocationServices::class)
    class HereLocation {
        companion object {
            /**
             * The proxy answers every method of the client with the same completed Task holding
             * the fixed location.
             */
            @JvmStatic @Implementation
            fun getFusedLocationProviderClient(c: Context): FusedLocationProviderClient =
                Proxy.newProxyInstance(c.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, _, _ ->
                    Tasks.forResult(Location("fused").apply { latitude = 1.3000; longitude = 103.8000 })
                } as FusedLocationProviderClient
        }
    }

    @Test
    @Config(shadows = [HereLocation::class], instrumentedPackages = ["com.google.android.gms.location"])
    fun nearbyOrdersNotesByDistance() {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Measured from the fixed 1.3, 103.8: Near place is 0.001° north, about 111 m; Far place
        // is 0.1° off on both axes, about 15.7 km; No place has no coordinates. Because updated
        // rises 1, 2, 3, newest-first would give the reverse order.
        save(Note("1", "Near place", "", "", emptyList(), 1, ReminderSettings(1.3010, 103.8000)),
            Note("2", "Far place", "", "", emptyList(), 2, ReminderSettings(1.4000, 103.9000)),
            Note("3", "No place", "", "", emptyList(), 3))
        ActivityScenario.launch(MainActivity::class.java).use {
            val order = listOf("Near place", "Far place", "No place")
            compose.waitUntil(15000) {
                // Reading order is checked by top × 10000 + left, strictly rising. For example,
                // (top 100, left 20) gives 1000020 and (top 100, left 260) gives 1000260, both
                // before (top 180, left 20) at 1800020.
                order.all(::shown) && order.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.let { b -> b.top * 10000 + b.left } }.zipWithNext().all { (a, b) -> a < b }
            }
        }
    }
}
