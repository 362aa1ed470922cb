package sg.fenbefen.app

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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

    private fun save(vararg notes: Note) {
        val store = NoteStore(ApplicationProvider.getApplicationContext())
        notes.forEach(store::save); store.close()
    }

    @Test
    fun startListsSavedNotesAndOpensNoteFromExtra() {
        save(Note("1", "Older note", "", "", emptyList(), 1), Note("2", "Newer note", "", "", emptyList(), 2))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5000) { compose.onAllNodesWithText("Newer note").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Newer note").assertExists()
            compose.onNodeWithText("Older note").assertExists()
        }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).putExtra("noteId", "1")
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.onNodeWithText("Edit note").assertExists()
            compose.onNodeWithText("Older note").assertExists()
        }
    }
}
