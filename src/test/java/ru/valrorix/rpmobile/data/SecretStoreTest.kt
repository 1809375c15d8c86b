/*
 * Saves an L2TP profile and a selected protocol through two separate SecretStore instances and
 * reads both back through a third. This shows that the values live in persistent storage rather
 * than in any one instance.
 */
package ru.valrorix.rpmobile.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valrorix.rpmobile.stubs.DeviceRule

@RunWith(RobolectricTestRunner::class)
class SecretStoreTest {
    @get:Rule val device = DeviceRule()

    @Test
    fun profilesAndSettingsSurviveReopening() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // useIpsec = false is part of the equality check, so this flag must also survive
        // reopening.
        val l2tp = L2tpProfile(server = "vpn.example", username = "user", password = "secret", psk = "key", useIpsec = false)
        SecretStore(context).saveL2tp(l2tp)
        // The last SelectedProtocol constant is used, so a non-first value has to survive
        // reopening.
        SecretStore(context).saveSelectedProtocol(SelectedProtocol.values().last())
        val reopened = SecretStore(context)
        assertEquals(l2tp, reopened.loadL2tp())
        assertEquals(SelectedProtocol.values().last(), reopened.loadSelectedProtocol())
    }
}
