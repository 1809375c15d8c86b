/*
 * Exercises VpnViewModel's input checks and what they persist. The tests cover WireGuard profile
 * import, L2TP and SSTP field validation, split-tunnel rules, own server hosts and speed
 * endpoints, and backup import under a wrong passphrase. One test picks the lowest-latency host
 * from two local listeners, one of which is made slow on purpose. Each assertion made through a
 * new model() checks the stored state rather than the live object.
 */
package ru.valrorix.rpmobile.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valrorix.rpmobile.data.AppSplitMode
import ru.valrorix.rpmobile.data.L2tpProfile
import ru.valrorix.rpmobile.data.ManualSa
import ru.valrorix.rpmobile.data.SelectedProtocol
import ru.valrorix.rpmobile.data.VpnProtocol
import ru.valrorix.rpmobile.stubs.DeviceRule

/** The view model as the screens call it; every model() is a fresh one over the same store. */
@RunWith(RobolectricTestRunner::class)
class VpnViewModelTest {
    @get:Rule(order = 0) val device = DeviceRule()

    private fun model() = VpnViewModel(ApplicationProvider.getApplicationContext<Application>())

    @Test
    fun addProfileNamesItByEndpointAndRefusesEmptyOrBrokenConfigs() {
        val vm = model()
        // The profile name is taken from the Endpoint host, without the port.
        assertTrue(vm.addProfile(CONFIG))
        assertEquals("vpn.example.com", vm.profiles.single().name)
        // Whitespace-only text counts as empty.
        assertFalse(vm.addProfile("  \n"))
        assertEquals("Вставьте конфигурацию WireGuard", vm.error)
        // A private key that does not parse gives an error starting with the invalid-configuration
        // text.
        assertFalse(vm.addProfile("[Interface]\nPrivateKey = not-a-key"))
        assertTrue(vm.error!!.startsWith("Некорректная конфигурация"))
        // Refused adds store nothing: a new model still holds exactly one profile.
        assertEquals(1, model().profiles.size)
    }

    @Test
    fun l2tpAndSstpProfilesAreCheckedBeforeSaving() {
        val vm = model()
        val profile = L2tpProfile("vpn.example", "user", "secret", "psk")
        // Each copy breaks exactly one field, so the message must name that field; a server of one
        // space is refused as empty.
        assertFalse(vm.saveL2tp(profile.copy(server = " ")))
        assertEquals("Укажите адрес сервера", vm.error)
        // saveSstp applies the same login check as saveL2tp.
        assertFalse(vm.saveSstp(profile.copy(username = "")))
        assertEquals("Укажите логин", vm.error)
        assertFalse(vm.saveL2tp(profile.copy(password = "")))
        assertEquals("Укажите пароль", vm.error)
        // A manual SA whose client and server SPIs are equal is refused.
        assertFalse(vm.saveL2tp(profile.copy(manualSa = ManualSa("00000001", "00000001", "00".repeat(16), "00".repeat(20)))))
        assertEquals("SPI клиента и сервера должны различаться", vm.error)
        // The same profile passes through saveSstp and clears the previous error.
        assertTrue(vm.saveSstp(profile))
        assertNull(vm.error)
        // The SSTP save is stored with protocol SSTP.
        assertEquals(VpnProtocol.SSTP, model().sstpProfile?.protocol)
        // None of the refused saves left an L2TP profile behind.
        assertNull(model().l2tpProfile)
    }

    @Test
    fun splitTunnelRefusesEnabledWithoutDomainsAndAppModeWithoutApps() {
        val vm = model()
        // Enabled with an empty domain text is refused.
        assertFalse(vm.saveSplitTunnel(true, "", ""))
        assertEquals("Добавьте хотя бы один домен для раздельного туннеля", vm.error)
        // Even with the tunnel off, ONLY_SELECTED mode with no apps is refused.
        assertFalse(vm.saveSplitTunnel(false, "", "", AppSplitMode.ONLY_SELECTED, emptyList()))
        assertEquals("Выберите хотя бы одно приложение для режима по приложениям", vm.error)
        assertTrue(vm.saveSplitTunnel(true, "example.com", "", AppSplitMode.ONLY_SELECTED, listOf("org.example.app")))
        // The chosen app list reaches the store.
        assertEquals(listOf("org.example.app"), model().splitSettings.apps)
    }

    @Test
    fun ownServerHostsRefuseDuplicatesAndAnEmptiedGroupIsDropped() {
        val vm = model()
        // A URL is reduced to its lowercased host; null means it was accepted.
        assertNull(vm.addServerHost("https://My.Host.example/path"))
        // The duplicate check runs on the reduced host, so the plain form matches the URL added
        // above.
        assertEquals("Такой сервер уже есть в списке", vm.addServerHost("my.host.example"))
        // Own hosts go into a group of their own.
        assertEquals(listOf("my.host.example"), vm.serverGroups.single { it.title == "Свои серверы" }.hosts)
        vm.removeServerHost("my.host.example")
        // Removing the last host drops the group, in the store as well.
        assertTrue(model().serverGroups.none { it.title == "Свои серверы" })
    }

    @Test
    fun ownSpeedEndpointMustBeHttpsAndNew() {
        val vm = model()
        // Plain http is refused.
        assertEquals("Нужна ссылка HTTPS на файл", vm.addSpeedEndpoint("http://files.example/10MB.bin"))
        // null means the endpoint was accepted.
        assertNull(vm.addSpeedEndpoint("https://files.example/10MB.bin"))
        // The added endpoint becomes the selected one.
        assertEquals("https://files.example/10MB.bin", vm.speedEndpoint?.downloadUrl)
        // The same URL added again is refused as a duplicate.
        assertEquals("Такая площадка уже есть в списке", vm.addSpeedEndpoint("https://files.example/10MB.bin"))
    }

    @Test
    fun backupUnderAnotherPassphraseIsRefusedAndChangesNothing() {
        val vm = model()
        // The export happens before any profile exists, so the backup holds an empty profile list.
        val backup = vm.exportBackup("right passphrase")
        vm.addProfile(CONFIG)
        // A non-null result is the error message.
        assertNotNull(vm.importBackup(backup, "wrong passphrase"))
        // Neither the live model nor the store changed.
        assertEquals(1, vm.profiles.size)
        assertEquals(1, model().profiles.size)
        assertNull(vm.importBackup(backup, "right passphrase"))
        // The right passphrase restores the backup's empty list and replaces the profile added
        // after the export.
        assertTrue(vm.profiles.isEmpty())
    }

    @Test
    fun autoBestSelectsTheFastestOnlineHostForTheCurrentProtocol() {
        val vm = model()
        vm.selectProtocol(SelectedProtocol.L2TP)
        // The L2TP profile is the one for the current protocol, so its server is what the pick
        // replaces.
        vm.saveL2tp(L2tpProfile("old.example", "user", "secret", ""))
        // The slow host is added first, so the fast one has to win on latency, not on list
        // position.
        vm.addServerHost("127.0.8.4")
        vm.addServerHost("127.0.8.3")
        // Both listeners take port 443 on separate loopback addresses with a backlog of 1.
        ServerSocket(443, 1, InetAddress.getByName("127.0.8.3")).use { _ ->
            ServerSocket(443, 1, InetAddress.getByName("127.0.8.4")).use { slow ->
                // The slow host's accept queue is full, so the probe's SYN is dropped until the
                // queue is emptied; the kernel resends it after about a second.
                val queued = List(2) { Socket(slow.inetAddress, 443) }
                // After 500 ms the thread accepts both queued connections, so the resent SYN is
                // answered and the slow host gets a real but larger latency.
                val drain = thread { Thread.sleep(500); repeat(2) { slow.accept() } }
                vm.checkServers()
                // The same loop as settle elsewhere: idle the main looper until the check ends.
                while (vm.checkingServers) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
                // The drain is joined and the client sockets closed before the use blocks close
                // the listeners.
                drain.join(); queued.forEach(Socket::close)
            }
        }
        // Both hosts got a latency, so both counted as online.
        assertEquals(setOf("127.0.8.3", "127.0.8.4"), vm.serverLatency.keys)
        // null means a host was chosen without an error.
        assertNull(vm.autoSelectBestServer())
        // The fastest host is written into the saved L2TP profile.
        assertEquals("127.0.8.3", model().l2tpProfile?.server)
    }

    private companion object {
        /**
         * A minimal WireGuard config with one peer; its Endpoint host is the profile name the
         * first test expects.
         */
        const val CONFIG = """[Interface]
PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
Address = 10.0.0.2/32

[Peer]
PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
AllowedIPs = 0.0.0.0/0
Endpoint = vpn.example.com:51820"""
    }
}
