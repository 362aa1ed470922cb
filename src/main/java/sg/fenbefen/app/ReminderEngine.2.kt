package sg.fenbefen.app

import com.google.android.gms.tasks.Task
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Awaits a Google Play Services [Task].
 */
suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { value ->
        if (continuation.isActive) {
            // Skips resuming once the coroutine was already cancelled.
            continuation.resume(value)
        }
    }

    addOnFailureListener { error ->
        if (continuation.isActive) {
            continuation.resumeWithException(error)
        }
    }

    addOnCanceledListener {
        // A cancelled task cancels the waiting coroutine instead of resuming it.
        continuation.cancel()
    }
}
