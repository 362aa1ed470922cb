package sg.fenbefen.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Refreshes the reminder state once; retries when the refresh fails.
 */
class RestoreWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    /**
     * Any exception from refresh asks WorkManager to run the work again later.
     */
    override suspend fun doWork(): Result =
        try { ReminderEngine.refresh(applicationContext); Result.success() } catch (_: Exception) { Result.retry() }
}
