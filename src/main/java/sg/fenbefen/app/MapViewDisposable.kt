/*
 * Cleanup result for a Compose DisposableEffect that drives a MapView from lifecycle events.
 */
package sg.fenbefen.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.maps.MapView

// Detaches the lifecycle observer and takes the MapView through pause, stop and destroy.
internal class MapViewDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val view: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first stops later lifecycle events from reaching a view that is
        // being destroyed.
        owner.lifecycle.removeObserver(observer)
        // onDestroy comes last, after pause and stop.
        view.onPause()
        view.onStop()
        view.onDestroy()
    }
}
