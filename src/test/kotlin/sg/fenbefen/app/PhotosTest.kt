/*
 * Walks a new note through adding photos from the camera and from a multi-select picker, answering
 * both by hand through Robolectric's activity shadow, then saves the note and edits it. The photo
 * list holds at most three, so one camera shot plus three picked images ends at 3/3. After saving,
 * the stored paths must be files under no_backup/photos. Removing one photo in edit must drop it
 * from the note and delete its file.
 */
package sg.fenbefen.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class PhotosTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun waitFor(text: String) = compose.waitUntil(15000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun notes() = NoteStore(ApplicationProvider.getApplicationContext()).let { s -> s.all().also { s.close() } }

    /**
     * Writes an 8 by 8 PNG into the cache directory and returns a file Uri, so each picked item
     * points at a real, readable image.
     */
    private fun image(name: String): Uri {
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, name)
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun takePickSaveRefuseFourthAndRemoveInEdit() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithContentDescription("Create new note").performClick()
            compose.onNodeWithText("Photo").performClick()
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                assertTrue(shadow.nextStartedActivityForResult != null)
                // "Photo" opened the picker; the camera goes first, then three picked images of which two fit.
                compose.onNodeWithText("Take photo").performClick()
                compose.waitForIdle()
                val camera = shadow.nextStartedActivityForResult
                // A Bitmap in the "data" extra is how a camera capture returns its thumbnail when
                // no output Uri is given.
                shadow.receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))
            }
            waitFor("Photos (1/3)")
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                compose.onNodeWithText("Add photos").performClick()
                compose.waitForIdle()
                val picker = shadow.nextStartedActivityForResult
                // Items a, b and c arrive while one photo is already held. With the limit of
                // three, only a and b should be kept, and the fourth photo is refused.
                val clip = ClipData.newRawUri(null, image("a.png")).apply { addItem(ClipData.Item(image("b.png"))); addItem(ClipData.Item(image("c.png"))) }
                shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
            }
            waitFor("Photos (3/3)")
            compose.onNode(hasText("Title") and hasSetTextAction()).performTextInput("Receipts")
            compose.onNodeWithText("Save").performClick()
            waitFor("Note saved!")
            val photos = notes().single().photos
            assertEquals(3, photos.size)
            // The paths must name existing files under no_backup/photos, which differ from the
            // cache-directory sources the picker returned.
            assertTrue(photos.all { File(it).isFile && it.contains("/no_backup/photos/") })
            compose.onNodeWithText("View note →").performClick()
            compose.onNodeWithText("Remove photo 2").performClick()
            compose.onNodeWithText("Save").performClick()
            waitFor("Note saved!")
            // Removing photo 2 keeps the other two in their order and, once saved, deletes the
            // middle file from disk.
            assertEquals(listOf(photos[0], photos[2]), notes().single().photos)
            assertFalse(File(photos[1]).exists())
        }
    }
}
