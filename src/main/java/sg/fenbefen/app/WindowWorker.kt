/*
 * Runs as a WorkManager job for location reminders. If reminders are not paused and background
 * access is available, it loads open notes with enabled, valid reminders. It reads the location
 * only when one of those reminders has an occurrence at the current time. Failures are reported
 * and the job is retried.
 */
package sg.fenbefen.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.time.LocalDateTime

class WindowWorker(c: Context, p: WorkerParameters): CoroutineWorker(c, p) {
    override suspend fun doWork(): Result {
        val c = applicationContext
        // Returning success here, not retry, stops WorkManager from running the job again while
        // reminders are paused or background access is missing.
        if (ReminderEngine.paused(c) || !ReminderEngine.hasBackground(c)) return Result.success()
        try {
            val store = NoteStore(c)
            val notes = try {
                store.all().filter { !it.completed && it.reminder.enabled && it.reminder.valid() }
            } finally {
                store.close()
            }
            // A note counts as due when occurrence(now) is non-null. With no due notes, the
            // location is never requested.
            val due = notes.any { it.reminder.occurrence(LocalDateTime.now()) != null }
            if (due) {
                val location = ReminderEngine.currentLocation(c)
                if (location == null) ReminderEngine.report(c, "Limited · could not check location; entry reminders may still work")
                else ReminderEngine.notifyIfDue(c, location = location)
            }
            // Only work tagged "window-opener" reschedules the window, using the filtered notes.
            if (tags.contains("window-opener")) ReminderEngine.scheduleWindow(c, notes, true)
            return Result.success()
        } catch (e: Exception) {
            ReminderEngine.report(c, "Limited · scheduled check unavailable")
            return Result.retry()
        }
    }
}
