/*
 * Creates VpnViewModel against the ServerStandIn rule and waits for its background work by idling
 * the main looper in a polling loop. Building the model starts a directory refresh. checkServers
 * probes each host, and runSpeedTest measures the selected endpoint. Cancelling a run is checked
 * to leave neither a result nor an error.
 */
package ru.valrorix.rpmobile.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valrorix.rpmobile.data.ServerStatus
import ru.valrorix.rpmobile.stubs.DeviceRule
import ru.valrorix.rpmobile.stubs.ServerStandIn

/** The server directory refresh, the server check and the speed test through the view model, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class ServersAndSpeedTest {
    @get:Rule(order = 0) val device = DeviceRule()
    @get:Rule val servers = ServerStandIn()

    /**
     * Idling runs work posted to the main thread, and the short sleep lets background threads move
     * on; there is no timeout, so a flag that never clears hangs the test.
     */
    private fun settle(done: () -> Boolean) {
        while (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun refreshFromTheDirectoryThenCheckTheServers() {
        servers.directory["eu.alivevpn.com"] = listOf("nl-2.alivevpn.com")
        servers.directory["ru-5.atomintersoft.com"] = listOf("ru-5-1.atomintersoft.com")
        val vm = VpnViewModel(ApplicationProvider.getApplicationContext<Application>())
        // Nothing calls a refresh here, because building the view model starts the sync by itself.
        settle { !vm.serverSyncRunning }
        // Four hosts: each page's one listed host plus its cluster root, 2 + 2.
        assertEquals("Список обновлён с сайта: 4 серверов", vm.serverSyncMessage)
        assertTrue(vm.serverGroups.any { "nl-2.alivevpn.com" in it.hosts })
        vm.addServerHost("down.example")
        vm.checkServers()
        settle { !vm.checkingServers }
        // The host checked as online was not added by this test.
        assertEquals(ServerStatus.ONLINE, vm.serverStatuses["nl-1.alpha-net.example"])
        // getValue throws when the host has no latency entry, so this also asserts that an entry
        // exists.
        assertTrue(vm.serverLatency.getValue("nl-1.alpha-net.example") >= 0)
        // resolves but nothing answers on 443; not in the hosts file at all
        assertEquals(listOf(ServerStatus.OFFLINE, ServerStatus.OFFLINE), listOf(vm.serverStatuses["down.example"], vm.serverStatuses["nl-2.alivevpn.com"]))
        // Comparing the pairs checks both addresses at once; a host that did not resolve keeps no
        // address.
        assertEquals("127.0.8.2" to null, vm.serverAddresses["down.example"] to vm.serverAddresses["nl-2.alivevpn.com"])
        // Offline hosts get no latency entry at all rather than a sentinel value.
        assertTrue(vm.serverLatency.keys.none { it == "down.example" || it == "nl-2.alivevpn.com" })
    }

    @Test
    fun speedTestMeasuresTheSelectedEndpointAndCancelLeavesNoResult() {
        val vm = VpnViewModel(ApplicationProvider.getApplicationContext<Application>())
        vm.runSpeedTest()
        settle { !vm.speedTestRunning }
        val result = vm.speedTestResult!!
        // With no VPN up, the route is labelled as direct.
        assertEquals(vm.speedEndpoint!!.name to "Напрямую: VPN не подключён", result.endpointName to result.routeLabel)
        // uploadMbps is nullable, and the !! asserts that upload was measured.
        assertTrue(result.pingMs > 0 && result.downloadMbps > 0 && result.uploadMbps!! > 0)
        // A second run starts and is cancelled at once.
        vm.runSpeedTest()
        vm.cancelSpeedTest()
        settle { !vm.speedTestRunning }
        // The cancelled run must clear the earlier result and record no error.
        assertNull(vm.speedTestResult)
        assertNull(vm.speedTestError)
    }
}
