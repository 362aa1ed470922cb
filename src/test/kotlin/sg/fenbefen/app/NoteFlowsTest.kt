/*
 * Drives MainActivity through Compose test actions under Robolectric to check whole note flows,
 * then reads the saved rows straight from NoteStore to confirm what the screens did. Each test
 * launches the activity, clicks nodes found by text or content description, and waits for
 * confirmation texts such as "Note saved!" before the next step instead of assuming a click has
 * finished its work. The helpers open a fresh NoteStore on each call and close it again, so
 * seeding and checks never keep a store open while the activity runs.
 */
package sg.fenbefen.app

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class NoteFlowsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns every stored note. It is also polled inside waitUntil below, where each call opens
     * and closes its own store.
     */
    private fun notes() = NoteStore(ApplicationProvider.getApplicationContext()).let { s -> s.all().also { s.close() } }
    private fun save(vararg notes: Note) = NoteStore(ApplicationProvider.getApplicationContext()).let { s -> notes.forEach(s::save); s.close() }
    /**
     * Polls for up to 15 seconds until at least one node shows the text; a timeout fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(15000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Matching on the set-text action as well picks the editable field with that label, not
     * another node that shows the same text.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    @Test
    fun createByTyping() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Create new note").performClick()
            compose.onNodeWithText("Type").performClick()
            field("Title").performTextInput("Buy stamps")
            field("Note").performTextInput("At the post office")
            compose.onNodeWithText("Save").performClick()
            waitFor("Note saved!")
            compose.onNodeWithText("Go to Home").performClick()
            waitFor("Buy stamps")
        }
        // Typed notes are expected to get the kind "Note"; the voice flow below expects "Task".
        assertEquals(listOf("Buy stamps" to "Note"), notes().map { it.title to it.kind })
    }

    @Test
    fun createByVoiceFromRecognizerAndByTypedText() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithContentDescription("Create new note").performClick()
            compose.onNodeWithText("Speak").performClick()
            compose.onNodeWithText("🎙️").performClick()
            // The microphone tap must have started a speech-recognition activity for result.
            // Answering it with RESULT_OK and a one-item EXTRA_RESULTS list feeds "Call the
            // plumber" back as if it were spoken.
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                val started = shadow.nextStartedActivityForResult
                assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
                shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("Call the plumber")))
            }
            compose.onNodeWithText("That's it").performClick()
            compose.onNodeWithText("Save this note", substring = true).performClick()
            compose.onNodeWithText("Save").performClick()
            waitFor("Note saved!")
            // Typed words take the same way when no recognizer is there.
            compose.onNodeWithText("Go to Home").performClick()
            compose.onNodeWithContentDescription("Create new note").performClick()
            compose.onNodeWithText("Speak").performClick()
            field("Type instead").performTextInput("Water the plants")
            compose.onNodeWithText("Continue with this text").performClick()
            compose.onNodeWithText("That's it").performClick()
            compose.onNodeWithText("Save this note", substring = true).performClick()
            compose.onNodeWithText("Save").performClick()
            waitFor("Note saved!")
        }
        // Compared as a set, so the order in which the two notes come back does not matter. Both
        // voice-flow notes, recognised or typed, should be Tasks.
        assertEquals(setOf("Call the plumber" to "Task", "Water the plants" to "Task"), notes().map { it.title to it.kind }.toSet())
    }

    @Test
    fun openEditDeleteAndComplete() {
        // The sixth arguments 1 and 2 order the notes newest first, as NoteStoreTest shows. "e"
        // starts not completed, so Mark done has an effect.
        save(Note("e", "Draft title", "", "", emptyList(), 1, completed = false), Note("d", "Remove me", "", "", emptyList(), 2))
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor("Draft title")
            compose.onNodeWithContentDescription("More actions for Draft title").performClick()
            compose.onNodeWithText("Open note").performClick()
            field("Title").performTextReplacement("Final title")
            compose.onNodeWithText("Save").performClick()
            waitFor("Note saved!")
            compose.onNodeWithText("Go to Home").performClick()
            waitFor("Remove me")
            compose.onNodeWithContentDescription("More actions for Remove me").performClick()
            compose.onNodeWithText("Delete").performClick()
            compose.onNodeWithText("Delete this note?").assertExists()
            // onNodeWithText needs exactly one match, so this second Delete click relies on the
            // dialog's button being the only Delete left on screen.
            compose.onNodeWithText("Delete").performClick()
            compose.waitUntil(15000) { compose.onAllNodesWithText("Remove me").fetchSemanticsNodes().isEmpty() }
            // With "Remove me" gone, only the edited note remains, so a single Mark done button is
            // expected.
            compose.onNodeWithText("✓ Mark done").performClick()
            compose.waitUntil(15000) { notes().single().completed }
        }
        // The id "e" survives the edit, so saving an opened note is expected to update it in place
        // rather than add a second row.
        assertEquals(listOf("e" to "Final title"), notes().map { it.id to it.title })
        assertTrue(notes().single().completed)
    }
}
