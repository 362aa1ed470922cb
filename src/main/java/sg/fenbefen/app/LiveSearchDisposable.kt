/*
 * Cleanup result for a DisposableEffect that ends address searching when the picker leaves
 * composition.
 */
package sg.fenbefen.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

// Marks the picker as no longer live and cancels any running search job.
internal class LiveSearchDisposable(
    private val live: MutableState<Boolean>,
    private val searchJob: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        live.value = false
        // The safe call skips the step when no job is stored, and cancelling a finished job does
        // nothing.
        searchJob.value?.cancel()
    }
}
