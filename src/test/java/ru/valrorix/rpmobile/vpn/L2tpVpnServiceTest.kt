/*
 * Robolectric tests that drive L2tpVpnService end to end. Each test saves an L2TP profile through
 * SecretStore, lets L2tpVpnService.start queue a start intent, then builds the service from the
 * next started intent and runs its start command. Outcomes are read from the statically held
 * L2tpState (status, log and traffic counters) and from the Robolectric shadow, which reports
 * whether the service stopped itself. The connecting case runs against the L2tpPeer stub and
 * writes a packet into the VpnInterface stub's device. Stopping is a second queued intent that
 * must reach the same service instance.
 */
package ru.valrorix.rpmobile.vpn

import android.app.Application
import android.app.Service
import androidx.test.core.app.ApplicationProvider
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.InetAddress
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
import ru.valrorix.rpmobile.stubs.L2tpPeer
import ru.valrorix.rpmobile.stubs.VpnInterface
import ru.valrorix.rpmobile.vpn.l2tp.L2tpState

/** L2tpVpnService with a saved plain-L2TP profile against the L2TP peer (stubs/) by its host name. */
@RunWith(RobolectricTestRunner::class)
class L2tpVpnServiceTest {
    /**
     * order = 0 makes DeviceRule the outermost rule, and it is the only rule in this class.
     */
    @get:Rule(order = 0) val device = DeviceRule()

    @Test
    fun serverThatDoesNotAnswerEndsInErrorAndStopsTheService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Plain L2TP to localhost:1701, where nothing listens.
        SecretStore(app).saveL2tp(L2tpProfile("localhost", "user", "secret", "", useIpsec = false))
        L2tpVpnService.start(app, VpnProtocol.L2TP, emptyList(), emptyList(), AppSplitMode.OFF, emptyList())
        // Under Robolectric, start only records an intent. The service is built from that intent,
        // create runs onCreate, and startCommand(0, 1) runs onStartCommand once with start id 1.
        val service = Robolectric.buildService(L2tpVpnService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()

        // The failure arrives asynchronously, after the start command has returned, so the test
        // polls every 100 ms with a 30 s ceiling.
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

    private fun ip(text: String) = InetAddress.getByName(text) as Inet4Address

    /**
     * Returns the first non-null result of value, polled for up to 20 s. One more read after the
     * deadline either returns a result or fails with the current L2tpState status in the message,
     * so a hang shows the phase it stopped in.
     */
    private fun <T : Any> await(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        // The elvis branch sleeps only when value gave null; a non-null result returns at once.
        while (System.currentTimeMillis() < deadline) value()?.let { return it } ?: Thread.sleep(50)
        return value() ?: throw AssertionError("timed out; status ${L2tpState.status.value}")
    }

    @Test
    fun plainL2tpConnectsCarriesAPacketBackAndDisconnectsToIdle() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The profile host matches the name L2tpPeer is given below, with the same user and
        // password the peer expects.
        SecretStore(app).saveL2tp(L2tpProfile("vpn-peer.example", "user", "s3cret", psk = "", useIpsec = false))
        L2tpPeer("user", "s3cret", ip("10.9.0.2"), listOf(ip("10.9.0.53")), ip("10.9.0.1"), "vpn-peer.example").use { peer ->
            L2tpVpnService.start(app, VpnProtocol.L2TP, emptyList(), emptyList(), AppSplitMode.OFF, emptyList())
            val service = Robolectric.buildService(L2tpVpnService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            // CONNECTED must report exactly the address and DNS list the peer was built with.
            val status = await { L2tpState.status.value.takeIf { it.phase == L2tpState.Phase.CONNECTED } }
            assertEquals("10.9.0.2" to listOf("10.9.0.53"), status.address to status.dns)

            // An IPv4/UDP packet from the tunnel address, as an app would send it through the interface.
            val packet = byteArrayOf(0x45, 0, 0, 24, 0, 1, 0, 0, 64, 17, 0, 0) + ip("10.9.0.2").address +
                ip("10.9.0.7").address + "ping".toByteArray()
            // Writing to VpnInterface.device hands the 24-byte packet (12 leading bytes, two
            // 4-byte addresses, 4 payload bytes) to the service as traffic from an app.
            FileOutputStream(VpnInterface.device!!).use { it.write(packet) }
            // The pump counts a packet after sending it, so the echo may be counted first: both are awaited.
            val traffic = await { L2tpState.trafficSnapshot().takeIf { it.rxBytes > 0 && it.txBytes > 0 } }
            // rx must equal the 24 bytes written exactly, while tx only has to reach at least that
            // many.
            assertEquals(packet.size.toLong(), traffic.rxBytes)
            assertTrue(traffic.txBytes >= packet.size)

            // stop, like start, only queues an intent. Delivering it to the same service with
            // start id 2 runs the stop path.
            L2tpVpnService.stop(app)
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            // IDLE is checked without waiting, so the stop path must have set the phase before
            // startCommand returned.
            assertEquals(L2tpState.Phase.IDLE, L2tpState.status.value.phase)
            // The peer notices the client closing over the network, after the phase change, so
            // this check is awaited.
            await { peer.closedByClient.takeIf { it } }
        }
    }

    @Test
    fun aSplitRouteTheBuilderRefusesEndsInErrorAndStopsTheService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SecretStore(app).saveL2tp(L2tpProfile("vpn-peer.example", "user", "s3cret", psk = "", useIpsec = false))
        L2tpPeer("user", "s3cret", ip("10.9.0.2"), listOf(ip("10.9.0.53")), ip("10.9.0.1"), "vpn-peer.example").use {
            // A split domain that resolved to a loopback address: the builder refuses its route.
            L2tpVpnService.start(app, VpnProtocol.L2TP, listOf("127.0.0.1/32"), emptyList(), AppSplitMode.OFF, emptyList())
            val service = Robolectric.buildService(L2tpVpnService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1).get()
            val status = await { L2tpState.status.value.takeIf { it.phase == L2tpState.Phase.ERROR } }
            // The step must be the exact interface-creation failure text.
            assertEquals("Не удалось создать VPN-интерфейс", status.step)
            // The service has to stop itself once it reaches ERROR.
            assertTrue(shadowOf(service as Service).isStoppedBySelf)
        }
    }
}
