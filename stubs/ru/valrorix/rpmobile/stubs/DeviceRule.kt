package ru.valrorix.rpmobile.stubs
// Stand-in for the device start-up before the first activity (keystore, androidx.startup); test class path only.

import androidx.startup.InitializationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * What a device does before the app's first activity and Robolectric 4.18 does not:
 * register the AndroidKeyStore provider, and create the manifest's androidx.startup
 * InitializationProvider (Robolectric leaves manifest providers uncreated), which runs the
 * initializers its <meta-data> lists, WorkManager's among them.
 * Use it with a lower order than the compose/activity rule: @get:Rule(order = 0).
 */
class DeviceRule : ExternalResource() {
    override fun before() {
        FakeAndroidKeyStore.install()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }
}
