/*
 * Saves two notes into NoteStore and expects all() to list the one whose sixth argument is larger
 * (2) first. The note carrying photos, a kind and full ReminderSettings must read back equal to
 * what was saved.
 */
package sg.fenbefen.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteStoreTest {
    @Test
    fun savesAndReadsBackNoteWithReminderNewestFirst() {
        val store = NoteStore(ApplicationProvider.getApplicationContext())
        val reminder = ReminderSettings(1.29, 103.85, true, 300, 8 * 60, 22 * 60, setOf(1, 3))
        store.save(Note("a", "Old", "", "", emptyList(), 1))
        store.save(Note("b", "Milk", "Market", "Buy", listOf("/p.jpg"), 2, reminder, kind = "Task"))
        assertEquals(listOf("b", "a"), store.all().map { it.id })
        assertEquals(Note("b", "Milk", "Market", "Buy", listOf("/p.jpg"), 2, reminder, kind = "Task"), store.all().first())
    }
}
