/*
 * Seeds two notes, launches MainActivity on a 411 by 891 dp screen and waits for the first note's
 * title before reading anything. It then dumps the Compose texts and draws the window into a
 * bitmap. Native graphics mode is what makes view.draw put real pixels into that bitmap.
 */
package sg.fenbefen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start: MainActivity under Robolectric with two saved notes; prints its texts, saves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val store = NoteStore(ApplicationProvider.getApplicationContext())
        store.save(Note("1", "Buy durian", "Geylang", "Two for the office", emptyList(), 1, kind = "Task"))
        store.save(Note("2", "Welcome to the app", "", "Tap + to write a note", emptyList(), 2))
        store.close()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitUntil(15000) { compose.onAllNodesWithText("Buy durian").fetchSemanticsNodes().isNotEmpty() }
            // Walks each root depth-first. A node's Text property holds a list, so one node can
            // print several lines.
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
                fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                    node.children.forEach(::walk)
                }
                walk(root)
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Sized from the decor view after layout, so the whole window fits in the bitmap.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Both paths are relative to the working directory the test runs in.
                File("target").mkdirs()
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("Screenshot: target/screen.png")
    }
}
