/*
 * Tests SplitTunnel.parseDomains on a free-form domain list, and applyOverrides, which rewrites a
 * WireGuard config text with split routes, DNS servers and per-app rules.
 */
package ru.valrorix.rpmobile.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import ru.valrorix.rpmobile.data.AppSplitMode

class SplitTunnelTest {
    @Test
    fun domainListDropsCommentsWildcardsAndRepeats() {
        // Example.org is lowercased, # and // comments and blank lines are dropped, and
        // *.example.org adds nothing beyond example.org.
        assertEquals(
            listOf("example.org", "api.example.net"),
            SplitTunnel.parseDomains("Example.org # site\n*.example.org\n\n// note\napi.example.net"),
        )
    }

    @Test
    fun overridesRewritePeerRoutesInterfaceDnsAndApps() {
        val config = "[Interface]\nPrivateKey = k\nDNS = 1.1.1.1\n[Peer]\nPublicKey = p\nAllowedIPs = 0.0.0.0/0"
        val out = SplitTunnel.applyOverrides(
            config, SplitTunnel.routes(listOf("192.0.2.7", "2001:db8::1")), listOf("9.9.9.9"),
            AppSplitMode.ONLY_SELECTED, listOf("org.example.app"),
        )
        // IncludedApplications is inserted first in [Interface] and DNS is replaced. The routes
        // become /32 and /128 entries in AllowedIPs, which now comes ahead of PublicKey.
        assertEquals(
            "[Interface]\nIncludedApplications = org.example.app\nPrivateKey = k\nDNS = 9.9.9.9\n" +
                "[Peer]\nAllowedIPs = 192.0.2.7/32, 2001:db8::1/128\nPublicKey = p",
            out,
        )
        // With null routes and no DNS the config comes back unchanged.
        assertEquals(config, SplitTunnel.applyOverrides(config, null, emptyList()))
        // Routes given for a config with no [Peer] section are rejected.
        assertThrows(IllegalArgumentException::class.java) {
            SplitTunnel.applyOverrides("[Interface]\nPrivateKey = k", listOf("192.0.2.7/32"), emptyList())
        }
    }
}
