/*
 * Checks location reminders end to end under Robolectric: choosing a place through a geocoder
 * shadow, delivering hand-built geofence intents to ReminderReceiver, restoring reminders after
 * boot, and pausing them from the Mail tab. Notes are seeded straight into NoteStore. Results are
 * read from NotificationManager's shadow, from WorkManager's work info and from ReminderEngine's
 * preferences. Tests that need working reminders first grant fine location, background location
 * and notification permissions; the Mail tab test grants none and expects the precise-location
 * status.
 */
package sg.fenbefen.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.location.Geofence
import java.time.LocalTime
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp", shadows = [RemindersTest.MarinaGeocoder::class])
class RemindersTest {
    /** A geocoder that finds one place for any address. */
    @Implements(Geocoder::class)
    class MarinaGeocoder {
        /**
         * Every name and max give the same single address, so the search for "Marina" below always
         * finds 1 Marina Way.
         */
        @Implementation
        fun getFromLocationName(name: String, max: Int): List<Address> =
            listOf(Address(Locale.US).apply { latitude = 1.2834; longitude = 103.8607; setAddressLine(0, "1 Marina Way") })

        companion object { @JvmStatic @Implementation fun isPresent() = true }
    }

    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun waitFor(text: String) = compose.waitUntil(15000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun grantAll() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    @Test
    fun reminderPlaceFoundByAddressIsSavedWithItsSettings() {
        grantAll()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription("Create new note").performClick()
            compose.onNodeWithText("Type").performClick()
            compose.onNode(hasText("Title") and hasSetTextAction()).performTextInput("Collect parcel")
            // onNode needs one match, so this relies on the reminder switch being the only
            // toggleable node on the form.
            compose.onNode(isToggleable()).performClick()
            compose.onNode(hasText("Find a place by address") and hasSetTextAction()).performTextInput("Marina")
            compose.onNodeWithText("Search address").performClick()
            waitFor("1 Marina Way")
            compose.onNodeWithText("1 Marina Way").performClick()
            compose.onNodeWithText("Save").performClick()
            waitFor("Nearby reminder enabled")
            compose.onNodeWithText("Go to Home").performClick()
            compose.onNodeWithText("Mail").performClick()
            // Even with permissions granted, the status is expected to report geofencing as
            // unavailable in this environment.
            waitFor("Limited · geofencing unavailable; reopen with location services on")
        }
        val reminder = NoteStore(app).all().single().reminder
        // The coordinates come from the geocoder shadow; the remaining settings are expected to
        // equal ReminderSettings' defaults.
        assertEquals(ReminderSettings(1.2834, 103.8607, true), reminder)
        // Saving is expected to enqueue exactly one unique work named "window-opening".
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("window-opening").get().single().state)
    }

    /**
     * Builds the broadcast that a geofence ENTER transition delivers: the transition type, the
     * geofence serialised to bytes through a Parcel, and the triggering location. It is addressed
     * to ReminderReceiver so that sendBroadcast reaches it directly.
     */
    private fun geofenceEvent(id: String, at: Location): Intent {
        val fence = Geofence.Builder().setRequestId(id).setCircularRegion(at.latitude, at.longitude, 200f)
            .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
        val parcel = Parcel.obtain(); (fence as Parcelable).writeToParcel(parcel, 0)
        val bytes = parcel.marshall(); parcel.recycle()
        return Intent(app, ReminderReceiver::class.java)
            .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(bytes))
            .putExtra("com.google.android.location.intent.extra.triggering_location", at)
    }

    private fun posted(): List<Int> {
        // Runs the main looper 50 times with 20 ms pauses, about a second, so the receiver's work
        // can post before the notifications are read.
        repeat(50) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        return shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.map { it.id }
    }

    @Test
    fun geofenceEventNotifiesInsideWindowOnlyAndTapOpensNote() {
        grantAll()
        // Minutes since midnight, the unit the window arguments below use.
        val now = LocalTime.now().let { it.hour * 60 + it.minute }
        val here = Location("test").apply { latitude = 1.3; longitude = 103.8 }
        val store = NoteStore(app)
        // The window runs from (now+1380)%1440 to (now+60)%1440, an hour on either side of now.
        // For example, 600 gives 540 to 660, and 1410 gives 1350 to 30, which wraps past midnight.
        store.save(Note("in", "Buy rice", "Market", "", emptyList(), 1, ReminderSettings(1.3, 103.8, true, 200, (now + 1380) % 1440, (now + 60) % 1440)))
        // The window runs two to three hours ahead, so now falls outside it; for example, 600
        // gives 720 to 780.
        store.save(Note("out", "Later", "", "", emptyList(), 2, ReminderSettings(1.3, 103.8, true, 200, (now + 120) % 1440, (now + 180) % 1440)))
        store.close()
        ReminderEngine.setPaused(app, true)
        app.sendBroadcast(geofenceEvent("in", here))
        // While reminders are paused, even an in-window event posts nothing.
        assertEquals(emptyList<Int>(), posted())
        ReminderEngine.setPaused(app, false)
        app.sendBroadcast(geofenceEvent("out", here))
        app.sendBroadcast(geofenceEvent("in", here))
        // Only the in-window note is notified, with the hashCode of its note id as the
        // notification id; the "out" event is dropped.
        assertEquals(listOf("in".hashCode()), posted())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Buy rice", notification.extras.getString("android.title"))
        // Launching the notification's content intent as it is should open the note in the editor.
        ActivityScenario.launch<MainActivity>(shadowOf(notification.contentIntent).savedIntent).use {
            waitFor("Edit note")
            compose.onNodeWithText("Buy rice").assertExists()
        }
    }

    @Test
    fun bootRunsRestoreWorkerWhichRegistersRemindersAgain() {
        grantAll()
        NoteStore(app).apply { save(Note("n", "Buy rice", "", "", emptyList(), 1, ReminderSettings(1.3, 103.8, true))) }.close()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // WorkManager tags each request with its worker class name, so this finds the
        // RestoreWorker run that the boot broadcast started.
        val restore = { WorkManager.getInstance(app).getWorkInfosByTag(RestoreWorker::class.java.name).get().singleOrNull()?.state }
        // Polls up to 300 times at 50 ms, about 15 seconds, and stops early once the worker has
        // succeeded.
        repeat(300) { if (restore() != WorkInfo.State.SUCCEEDED) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50) } }
        assertEquals(WorkInfo.State.SUCCEEDED, restore())
        assertEquals("Limited · geofencing unavailable; reopen with location services on", ReminderEngine.preferences(app).getString("status", null))
    }

    @Test
    fun messagesTabShowsStatusAndPausesReminders() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Mail").performClick()
            // This test grants no permissions, so the status asks for precise location.
            compose.onNodeWithText("Limited · allow precise location").assertExists()
            compose.onNodeWithText("Pause reminders").performClick()
            waitFor("Paused · location reminders are off")
        }
        assertTrue(ReminderEngine.paused(app))
    }
}
