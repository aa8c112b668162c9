package studio.dalsanex.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import androidx.room.MultiInstanceInvalidationService
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import java.security.Security
import kotlinx.coroutines.runBlocking
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import androidx.datastore.preferences.core.edit
import studio.dalsanex.data.Settings
import studio.dalsanex.data.studioSettings

/**
 * Does under Robolectric what the device and the host would do before MainActivity starts: the AndroidKeyStore
 * stand-in, the manifest's providers (androidx.startup's, which starts WorkManager, and the FileProvider), Room's
 * MultiInstanceInvalidationService binder, and the studio stand-in server on this machine's port 443 with the
 * app's proxy setting pointed at it. Use it as the outermost rule, before the activity is launched.
 */
class RobolectricHost : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            Security.removeProvider("AndroidKeyStore")
            AndroidKeyStoreStandIn.keys.clear()
            Security.addProvider(AndroidKeyStoreStandIn())
            val app = ApplicationProvider.getApplicationContext<Application>()
            // A process starts with no initializers run; under Robolectric their statics outlive the previous test's application.
            AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
            WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
            WorkManagerImpl.setDelegate(null)
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "studio.dalsanex.androidx-startup")
            Robolectric.buildContentProvider(FileProvider::class.java)
                .create(app.packageManager.resolveContentProvider("studio.dalsanex.files", PackageManager.GET_META_DATA)!!)
            // As on a device, unbinding does not call the connection's onServiceDisconnected.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
            val service = Robolectric.buildService(MultiInstanceInvalidationService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MultiInstanceInvalidationService::class.java),
                service.onBind(Intent(app, MultiInstanceInvalidationService::class.java)))
            val server = StudioStandIn.start(443)
            try {
                // The settings store outlives one test's application under Robolectric: start each run as a fresh install.
                runBlocking { app.studioSettings.edit { it.clear() }; Settings(app).setProxy("https://localhost") }
                base.evaluate()
            } finally {
                server.stop()
                Security.removeProvider("AndroidKeyStore")
            }
        }
    }
}
