/*
 * Checks two data rules without a network. The settings backup restores the SSTP profile and the
 * split-tunnel domains only under the passphrase it was exported with. ServerDirectory turns a
 * directory page into cluster groups and merges them over the current groups, keeping the pinned
 * and custom groups in place.
 */
package ru.valrorix.rpmobile.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valrorix.rpmobile.stubs.DeviceRule

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @get:Rule val device = DeviceRule()

    @Test
    fun backupExportsAndImportsWithItsPassphraseOnly() {
        val store = SecretStore(ApplicationProvider.getApplicationContext())
        // The protocol is VpnProtocol's last constant, so the round trip also covers a non-default
        // protocol value; the empty psk is stored as given.
        store.saveSstp(L2tpProfile("sstp.example", "user", "pw", "", protocol = VpnProtocol.values().last()))
        store.saveSplitTunnel(SplitTunnelSettings(enabled = true, domains = listOf("example.org")))
        val backup = SettingsBackup.export(store, "correct horse")

        val snapshot = SettingsBackup.import(backup, "correct horse")
        assertEquals(store.loadSstp(), snapshot.sstp)
        assertEquals(listOf("example.org"), snapshot.split.domains)
        // Any exception is accepted, so the test does not pin which type a wrong passphrase
        // throws.
        assertThrows(Exception::class.java) { SettingsBackup.import(backup, "wrong") }
    }

    @Test
    fun directoryPageParsesIntoClusterGroupsAndMergesOverTheCurrentOnes() {
        // The hosts are mixed case and out of numeric order, and one is split by markup and
        // spaces, so the parser must take element text, drop whitespace and lowercase it.
        val html = "<li>eu.alivevpn.com</li><li>NL-2.alivevpn.com</li><li>nl-10.alivevpn.com</li>" +
            "<li>de-1-spb-1.alivevpn.com</li><li>ru <b>-5</b> .atomintersoft.com</li>"
        // Expected result: a cluster root comes first in its group, 2 sorts before 10, and the
        // host with -spb- goes to the last, out-of-cluster group.
        val fetched = ServerDirectory.parse(html)!!
        assertEquals(
            listOf(
                ServerGroup("Кластер eu.alivevpn.com", listOf("eu.alivevpn.com", "nl-2.alivevpn.com", "nl-10.alivevpn.com")),
                ServerGroup("Кластер ru-5.atomintersoft.com", listOf("ru-5.atomintersoft.com")),
                ServerGroup("Серверы вне кластера", listOf("de-1-spb-1.alivevpn.com")),
            ),
            fetched,
        )
        // A page without list items gives null rather than an empty list.
        assertNull(ServerDirectory.parse("<p>nothing here</p>"))

        val own = ServerGroup(customServerGroupTitle, listOf("my.example"))
        // The current first cluster holds only an old host; the merge replaces it with the fetched
        // group of the same title.
        val merged = ServerDirectory.merge(listOf(ServerGroup("Кластер eu.alivevpn.com", listOf("old.alivevpn.com")), own), fetched)
        assertEquals(fetched[0], merged[0])
        // The first pinned group is placed right after the first cluster, and the custom group
        // stays at the end.
        assertEquals(pinnedServerGroups[0], merged[1])
        assertEquals(own, merged.last())
    }
}
