package sg.fenbefen.app

import android.app.Application
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric

/**
 * The host's process start, set in robolectric.properties for the tests and the start: as on a
 * device, the manifest's InitializationProvider is created first and starts WorkManager.
 */
class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Each test is a new process, but these singletons outlive a test in its sandbox.
        listOf(AppInitializer::class.java to "sInstance", WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance")
            .forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
        // Android names the default process after the package when the manifest names none;
        // WorkManager runs work only in that process.
        applicationInfo.processName = packageName
        Robolectric.setupContentProvider(InitializationProvider::class.java, "sg.fenbefen.app.androidx-startup")
    }
}
