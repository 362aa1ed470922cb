/*
 * Receives the geofence events that ReminderEngine registers and the boot broadcast. A geofence
 * entry hands the triggering fences' note ids and location to notifyIfDue; after a boot,
 * RestoreWorker registers the fences again.
 */
package sg.fenbefen.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.location.GeofencingEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(RestoreWorker::class.java))
            return
        }
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) return
        val ids = event.triggeringGeofences?.map { it.requestId }?.toSet() ?: return
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try { ReminderEngine.notifyIfDue(context.applicationContext, ids, event.triggeringLocation) } finally { pending.finish() }
        }
    }
}
