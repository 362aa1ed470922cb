/*
 * ReminderEngine turns saved notes with enabled, valid reminders into Play Services geofences and
 * WorkManager jobs, and posts a notification when a reminder is due and the device is inside its
 * radius. refresh reads the notes from NoteStore, replaces the old geofences and window jobs, and
 * stores a status string in shared preferences. status checks live permissions first and falls
 * back to that stored string. notifyIfDue stores one occurrence key per note, so each occurrence
 * notifies once. A shared Mutex keeps refresh and notifyIfDue from running at the same time, and
 * awaitResult turns Play Services Task callbacks into a suspending call.
 */
package sg.fenbefen.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.time.LocalDateTime
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull


object ReminderEngine {
    /**
     * The Mutex is not reentrant, so calling refresh or notifyIfDue from inside the other's locked
     * block would deadlock.
     */
    private val mutex = Mutex()

    fun preferences(c: Context) = c.getSharedPreferences("reminders", Context.MODE_PRIVATE)
    fun granted(c: Context, permission: String) = ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED
    fun hasLocation(c: Context) = granted(c, Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * Before Android 10 there is no separate background location permission, so the fine location
     * grant is enough there.
     */
    fun hasBackground(c: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    fun locationOn(c: Context) = try {
        val manager = c.getSystemService(LocationManager::class.java)!!
        // From API 28 the single system switch is used. Earlier, either the GPS or the network
        // provider counts. Any exception, including a missing service hitting the !!, is treated
        // as location off.
        if (Build.VERSION.SDK_INT >= 28) manager.isLocationEnabled else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (_: Throwable) { false }
    fun paused(c: Context) = preferences(c).getBoolean("paused", false)
    fun setPaused(c: Context, value: Boolean) { preferences(c).edit().putBoolean("paused", value).apply() }

    /**
     * The "location" channel is null until notifyIfDue first creates it, and a missing channel
     * counts as allowed. Only a channel the user set to IMPORTANCE_NONE blocks notifications.
     */
    fun notificationsAllowed(c: Context): Boolean {
        val manager = NotificationManagerCompat.from(c)
        if (!manager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= 33 && !granted(c, Manifest.permission.POST_NOTIFICATIONS)) return false
        val channel = c.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("location")
        return channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * The live checks run in a fixed priority order. The status stored by refresh is shown only
     * when every check passes, and the default text covers the case where refresh has never
     * reported.
     */
    fun status(c: Context): String {
        if (paused(c)) return "Paused · location reminders are off"
        if (!hasLocation(c)) return "Limited · allow precise location"
        if (!locationOn(c)) return "Limited · turn on phone location"
        if (!hasBackground(c)) return "Limited · allow location all the time"
        if (!notificationsAllowed(c)) return "Limited · allow notifications"
        return preferences(c).getString("status", "Limited · no reminders registered")!!
    }

    fun report(c: Context, text: String) { preferences(c).edit().putString("status", text).apply() }

    /**
     * The fixed request code and Intent return the same PendingIntent on every call, so
     * removeGeofences matches what addGeofences registered. FLAG_MUTABLE on API 31+ lets the
     * system add geofence event extras.
     */
    private fun pending(c: Context): PendingIntent = PendingIntent.getBroadcast(c, 10,
        Intent(c, ReminderReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)

    suspend fun refresh(c: Context): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            val store = NoteStore(c)
            // The store is closed even if all() throws.
            val notes = try { store.all().filter { it.reminder.enabled && it.reminder.valid() } } finally { store.close() }
            val client = LocationServices.getGeofencingClient(c)
            // Failure to remove old fences is ignored, so registration still goes ahead.
            runCatching { client.removeGeofences(pending(c)).awaitResult() }
            WorkManager.getInstance(c).cancelUniqueWork("window-opening")
            // An empty note list takes priority in the message. Notification permission is not
            // checked on this path.
            if (paused(c) || notes.isEmpty() || !hasLocation(c) || !hasBackground(c)) {
                report(c, if (notes.isEmpty()) "Paused · no location reminders saved" else "Limited · permissions needed")
                WorkManager.getInstance(c).cancelUniqueWork("window-fallback"); return@withContext
            }
            try {
                // Only the first 100 notes, in store order, become fences. Each uses the note id
                // as request id and the reminder radius in metres.
                val fences = notes.take(100).map { Geofence.Builder().setRequestId(it.id).setCircularRegion(it.reminder.latitude!!, it.reminder.longitude!!, it.reminder.radius.toFloat())
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build() }
                // INITIAL_TRIGGER_ENTER makes a fence fire right away if the device is already
                // inside it when registered.
                val request = GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(fences).build()
                client.addGeofences(request, pending(c)).awaitResult()
                // For example, 120 notes report "first 100 reminders active", while 3 notes report
                // "Active · 3 location reminder(s)".
                report(c, if (notes.size > 100) "Limited · first 100 reminders active" else "Active · ${notes.size} location reminder(s)")
            } catch (_: Exception) { report(c, "Limited · geofencing unavailable; reopen with location services on") }
            scheduleWindow(c, notes)
            // KEEP leaves a running 15-minute job alone, so each refresh does not reset its
            // schedule.
            WorkManager.getInstance(c).enqueueUniquePeriodicWork("window-fallback", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<WindowWorker>(15, TimeUnit.MINUTES).build())
        }
    }

    /**
     * The one-time WindowWorker is delayed until the earliest nextStart among the notes. REPLACE
     * drops any pending opener, while append chains after it. The delay has a floor of 1000 ms, so
     * a start 500 ms in the past still waits one second.
     */
    fun scheduleWindow(c: Context, notes: List<Note>, append: Boolean = false) {
        if (notes.isEmpty() || paused(c)) return
        val now = ZonedDateTime.now(); val next = notes.minOf { it.reminder.nextStart(now).toInstant().toEpochMilli() }
        WorkManager.getInstance(c).enqueueUniqueWork("window-opening", if (append) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<WindowWorker>().addTag("window-opener")
                .setInitialDelay((next - System.currentTimeMillis()).coerceAtLeast(1_000), TimeUnit.MILLISECONDS).build())
    }

    @SuppressLint("MissingPermission")
    suspend fun currentLocation(c: Context): Location? {
        if (!hasLocation(c)) return null
        return withTimeoutOrNull(9_000) {
            val source = CancellationTokenSource()
            try { LocationServices.getFusedLocationProviderClient(c).getCurrentLocation(
                CurrentLocationRequest.Builder().setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setMaxUpdateAgeMillis(60_000).setDurationMillis(8_000).build(), source.token).awaitResult() } finally { source.cancel() }
        }
    }

    /**
     * A null ids set means all notes are checked. A null location skips the distance check, so
     * only timing decides.
     */
    suspend fun notifyIfDue(c: Context, ids: Set<String>? = null, location: Location? = null): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (paused(c) || !hasLocation(c) || !hasBackground(c) || !notificationsAllowed(c)) return@withContext
            val store = NoteStore(c)
            val notes = try { store.all().filter { it.reminder.enabled && it.reminder.valid() && (ids == null || it.id in ids) } } finally { store.close() }
            val seen = preferences(c)
            val manager = c.getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(NotificationChannel("location", "Nearby note reminders", NotificationManager.IMPORTANCE_DEFAULT))
            for (note in notes) {
                // Notes with no current occurrence are skipped.
                val reminder = note.reminder; val occurrence = reminder.occurrence(LocalDateTime.now()) ?: continue
                // Notify at most once per occurrence of a reminder
                val key = "$occurrence:${reminder.startMinute}"; if (seen.getString("notified-${note.id}", null) == key) continue
                // distanceBetween writes metres into result[0]. For example, 250 m away with a 200
                // m radius skips the note.
                if (location != null) { val result = FloatArray(1); Location.distanceBetween(location.latitude, location.longitude, reminder.latitude!!, reminder.longitude!!, result)
                    if (result[0] > reminder.radius) continue }
                // Using note.id.hashCode as both request code and notification id gives each note
                // its own launch intent and replaces its earlier notification.
                val launch = PendingIntent.getActivity(c, note.id.hashCode(), Intent(c, MainActivity::class.java).putExtra("noteId", note.id),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val notification = NotificationCompat.Builder(c, "location").setSmallIcon(android.R.drawable.ic_dialog_map)
                    .setContentTitle(note.title).setContentText(note.place.ifBlank { "You are near a saved place" })
                    .setContentIntent(launch).setAutoCancel(true).build()
                NotificationManagerCompat.from(c).notify(note.id.hashCode(), notification)
                // commit writes at once, before the next note and before the lock is released, so
                // a later call sees the key.
                seen.edit().putString("notified-${note.id}", key).commit()
            }
        }
    }
}


/**
 * Awaits a Google Play Services [Task].
 */
suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { value ->
        if (continuation.isActive) {
            // The isActive check avoids resuming a continuation that was already cancelled or
            // completed.
            continuation.resume(value)
        }
    }

    // The Task's exception is rethrown at the caller's await point. In refresh this is caught by
    // runCatching or the surrounding try.
    addOnFailureListener { error ->
        if (continuation.isActive) {
            continuation.resumeWithException(error)
        }
    }

    // A cancelled Task cancels the coroutine, so the caller gets a CancellationException rather
    // than a value.
    addOnCanceledListener {
        continuation.cancel()
    }
}
