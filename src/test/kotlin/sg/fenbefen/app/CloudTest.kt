/*
 * Robolectric UI tests that run the account flows against SupabaseStub, a local server started for
 * each test. One test signs in with a one-time code, after first typing a wrong code to see it
 * rejected, and then signs out. The other saves a note with a photo straight through NoteStore and
 * uploads the photo from the editor. It then checks the cloud_photos row and the stub's object,
 * and deletes the cloud copy from the account dialog.
 */
package sg.fenbefen.app

import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import supabase.SupabaseStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h900dp")
class CloudTest {
    /**
     * The rule starts no activity of its own; each test launches MainActivity with
     * ActivityScenario, and the rule finds its composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var server: SupabaseStub

    @Before fun startServer() {
        server = SupabaseStub.start(54321)
        // The client outlives a test in its sandbox; a rerun starts signed out, as a fresh start does.
        runBlocking { CloudAccount.client(ApplicationProvider.getApplicationContext()).auth.clearSession() }
    }
    @After fun stopServer() { server.stop() }

    /**
     * This matches by substring and waits up to 15 s; waitUntil throws if the text never shows,
     * which fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(15000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Requiring a text-input action picks the field labelled label, not a button or heading with
     * the same words.
     */
    private fun field(label: String) = compose.onNode(hasText(label) and hasSetTextAction())

    private fun signIn(email: String) {
        compose.onNodeWithText("Me").performClick()
        compose.onNodeWithText("Account").performClick()
        field("Email").performTextReplacement(email)
        compose.onNodeWithText("Send code").performClick()
        waitFor("Enter the code sent to $email")
        val code = server.lastCode(email)
        // The wrong code always differs from the delivered one: a delivered "000000" gets
        // "111111", and any other code gets "000000".
        field("Six-digit code").performTextReplacement(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("That code is invalid or expired")
        field("Six-digit code").performTextReplacement(code)
        compose.onNodeWithText("Sign in").performClick()
        waitFor("Signed in as $email")
    }

    @Test
    fun signInWithDeliveredCodeThenSignOut() {
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("ann@example.com")
            compose.onNodeWithText("Sign out").performClick()
            waitFor("Signed out.")
            compose.onNodeWithText("Six-digit code").assertExists()
        }
    }

    @Test
    fun uploadPhotosThenListAndDeleteOne() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val photo = savePhotoFile(context, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        // The note and its photo file are written before launch, so the app finds them on its
        // first load.
        NoteStore(context).apply { save(Note("n1", "Harbour trip", "", "", listOf(photo), 1)); close() }
        ActivityScenario.launch(MainActivity::class.java).use {
            signIn("bo@example.com")
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithText("Home").performClick()
            compose.onNodeWithContentDescription("More actions for Harbour trip").performClick()
            compose.onNodeWithText("Open note").performClick()
            // The upload button appears only because the opened note already has saved photos. The
            // editor scrolls, hence performScrollTo.
            compose.onNodeWithText("Upload saved photos").performScrollTo().performClick()
            compose.onNodeWithText("Upload").performClick()
            waitFor("1 private photo(s) uploaded.")
            val store = NoteStore(context)
            // The first row of cloud_photos is read straight from the database; its path is also
            // what hasObject checks on the stub.
            val (path, title) = store.readableDatabase.rawQuery("SELECT path,title FROM cloud_photos", null).use { c -> c.moveToFirst(); c.getString(0) to c.getString(1) }
            assertEquals("Harbour trip", title)
            assertTrue(server.hasObject(path))
            compose.onNodeWithText("Cancel").performScrollTo().performClick()
            compose.onNodeWithText("Me").performClick()
            compose.onNodeWithText("Account").performClick()
            compose.waitUntil(15000) { compose.onAllNodesWithText("Delete").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(compose.onAllNodesWithText("Harbour trip").fetchSemanticsNodes().size > 1)
            compose.onNodeWithText("Delete").performScrollTo().performClick()
            // After the first click, two nodes read Delete; the second, at index 1, is taken as
            // the confirmation's button.
            compose.onAllNodesWithText("Delete")[1].performClick()
            waitFor("Cloud copy deleted.")
            assertFalse(server.hasObject(path))
            // Local upload records are looked up by the path's first segment, so a path "u1/p.jpg"
            // gives "u1".
            assertTrue(store.uploaded(path.substringBefore("/")).isEmpty())
            store.close()
        }
    }
}
