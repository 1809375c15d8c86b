/*
 * Connects WireGuardManager with a full-tunnel config plus one split route and one DNS override.
 * It checks what reached the WgGoEngine and VpnInterface stubs and the statistics read back from
 * the engine's counters. It then checks that disconnect sets the state flow and currentState to
 * DOWN and clears the engine config. The manager is fetched through get with the application
 * context.
 */
package ru.valrorix.rpmobile.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.wireguard.android.backend.Tunnel
import com.wireguard.crypto.KeyPair
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valrorix.rpmobile.data.AppSplitMode
import ru.valrorix.rpmobile.stubs.VpnInterface
import ru.valrorix.rpmobile.stubs.WgGoEngine

@RunWith(RobolectricTestRunner::class)
class WireGuardManagerTest {
    @Test
    fun splitTunnelComesUpThroughTheEngineAndGoesDown() = runBlocking {
        val manager = WireGuardManager.get(ApplicationProvider.getApplicationContext<Context>())
        // The peer key pair is kept so its public key can be found in the engine text in hex form.
        val peer = KeyPair()
        val config = """
            [Interface]
            PrivateKey = ${KeyPair().privateKey.toBase64()}
            Address = 10.8.0.2/32
            DNS = 10.8.0.1

            [Peer]
            PublicKey = ${peer.publicKey.toBase64()}
            AllowedIPs = 0.0.0.0/0
            Endpoint = 127.0.0.1:51820
        """.trimIndent()

        val result = manager.connect(config, listOf("10.1.2.3/32"), listOf("10.9.9.9"), AppSplitMode.OFF, emptyList())

        assertEquals(Tunnel.State.UP, result.getOrThrow())
        assertEquals(Tunnel.State.UP, manager.state.value)
        val engine = WgGoEngine.config!!
        assertTrue(engine, "allowed_ip=10.1.2.3/32" in engine && "public_key=${peer.publicKey.toHex()}" in engine)
        assertFalse(engine, "0.0.0.0/0" in engine)
        // The DNS override replaces the config's DNS line on the interface builder.
        assertEquals("[10.9.9.9]", VpnInterface.setting<List<String>>("dnsServers").toString())
        // Counters set on the engine stub must come back unchanged through statistics.
        WgGoEngine.rxBytes = 1500; WgGoEngine.txBytes = 700
        val stats = manager.statistics()
        assertEquals(1500L to 700L, stats.rxBytes to stats.txBytes)

        manager.disconnect()
        assertEquals(Tunnel.State.DOWN, manager.state.value)
        assertEquals(Tunnel.State.DOWN, manager.currentState())
        // Disconnect must clear the config held by the engine stub.
        assertEquals(null, WgGoEngine.config)
    }
}
