package ru.valrorix.rpmobile.vpn

import android.app.Application
import android.app.Service
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valrorix.rpmobile.data.AppSplitMode
import ru.valrorix.rpmobile.data.L2tpProfile
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.data.VpnProtocol
import ru.valrorix.rpmobile.stubs.DeviceRule
import ru.valrorix.rpmobile.vpn.l2tp.L2tpState

@RunWith(RobolectricTestRunner::class)
class L2tpVpnServiceTest {
    @get:Rule(order = 0) val device = DeviceRule()

    @Test
    fun serverThatDoesNotAnswerEndsInErrorAndStopsTheService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Plain L2TP to localhost:1701, where nothing listens.
        SecretStore(app).saveL2tp(L2tpProfile("localhost", "user", "secret", "", useIpsec = false))
        L2tpVpnService.start(app, VpnProtocol.L2TP, emptyList(), emptyList(), AppSplitMode.OFF, emptyList())
        val service = Robolectric.buildService(L2tpVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()

        val deadline = System.currentTimeMillis() + 30_000
        while (!shadowOf(service as Service).isStoppedBySelf && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        assertTrue(shadowOf(service as Service).isStoppedBySelf)
        val status = L2tpState.status.value
        assertEquals(L2tpState.Phase.ERROR, status.phase)
        // The step is the message L2tpTunnel gave for the server it tried.
        assertTrue(L2tpState.log.value.joinToString("\n"), L2tpState.log.value.any { it.endsWith("Сервер 127.0.0.1: ${status.step}") })
    }
}
