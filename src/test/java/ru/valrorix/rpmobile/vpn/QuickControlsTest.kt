/*
 * Tests QuickControls.connect and the VpnTileService quick-settings tile under Robolectric, with
 * settings seeded through SecretStore. connect returns an Outcome: NeedsSetup when nothing is
 * saved, Failed with a message when split tunnelling is enabled with no domains, and Connected in
 * the WireGuard and L2TP cases run here. Connects that start a backend run on a worker thread
 * while awaitMain idles the main looper. The tile's effects are read from the activity it started,
 * its Tile state and the latest toast.
 */
package ru.valrorix.rpmobile.vpn

import android.content.Context
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import com.wireguard.crypto.KeyPair
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.valrorix.rpmobile.data.L2tpProfile
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.data.SelectedProtocol
import ru.valrorix.rpmobile.data.SplitTunnelSettings
import ru.valrorix.rpmobile.data.WireGuardProfile
import ru.valrorix.rpmobile.stubs.DeviceRule

@RunWith(RobolectricTestRunner::class)
class QuickControlsTest {
    /**
     * order = 0 makes DeviceRule the outermost rule.
     */
    @get:Rule(order = 0) val device = DeviceRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun connectNeedsSetupWithoutProfileAndFailsOnSplitWithoutDomains() = runBlocking {
        // Nothing is saved yet, so connect asks for setup.
        assertEquals(QuickControls.Outcome.NeedsSetup, QuickControls.connect(context))
        // Enabling split tunnelling with no domain list makes connect return the empty-list
        // failure, even though no profile is saved.
        SecretStore(context).saveSplitTunnel(SplitTunnelSettings(enabled = true))
        assertEquals(
            QuickControls.Outcome.Failed("Раздельный туннель включён, но список доменов пуст"),
            QuickControls.connect(context),
        )
    }

    @Test
    fun switchingFromWireGuardToL2tpStopsWireGuardsForegroundService() {
        val store = SecretStore(context)
        // One generated key string is used both as the interface private key and as the peer
        // public key, which gives a config that parses.
        val key = KeyPair().privateKey.toBase64()
        store.saveProfiles(listOf(WireGuardProfile("wg", "wg", "[Interface]\nPrivateKey = $key\nAddress = 10.8.0.2/32\n\n" +
            "[Peer]\nPublicKey = $key\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820")))
        store.saveSelectedProtocol(SelectedProtocol.WIREGUARD)
        assertEquals(QuickControls.Outcome.Connected, connectOffMain())
        store.saveL2tp(L2tpProfile("vpn-peer.example", "user", "s3cret", "", useIpsec = false))
        store.saveSelectedProtocol(SelectedProtocol.L2TP)
        assertEquals(QuickControls.Outcome.Connected, connectOffMain())
        // Robolectric records every stopped service. The sequence drains them until
        // nextStoppedService returns null, and one of them must be VpnForegroundService.
        val stopped = generateSequence { shadowOf(context as android.app.Application).nextStoppedService }
        assertTrue(stopped.any { it.component?.className == VpnForegroundService::class.java.name })
    }

    @Test
    fun tileClickOpensTheAppWhenSetupIsNeededAndShowsFailures() {
        // The tile is created and starts listening before any click, so qsTile exists for the
        // state check.
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()

        // With nothing saved, the click opens an activity of this app and leaves the tile
        // inactive.
        tile.onClick()
        val opened = awaitMain { shadowOf(context as android.app.Application).nextStartedActivity }
        assertEquals(context.packageName, opened.component?.packageName)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        SecretStore(context).saveSplitTunnel(SplitTunnelSettings(enabled = true))
        // The same split setting as in the connect test makes the click show the failure message
        // as a toast.
        tile.onClick()
        assertEquals("Раздельный туннель включён, но список доменов пуст", awaitMain { ShadowToast.getTextOfLatestToast() })
    }

    /** connect on a worker thread, as the tile runs it: GoBackend's service is created on the main looper. */
    private fun connectOffMain() = CompletableFuture.supplyAsync { runBlocking { QuickControls.connect(context) } }.let { awaitMain { it.getNow(null) } }

    /** Runs the main looper (where the tile's coroutine resumes) until [value] gives a result. */
    private fun <T> awaitMain(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Idling before each read lets work posted to the main thread run between polls.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        // After the deadline, assertNotNull throws on null. Otherwise value is read once more for
        // the result.
        return assertNotNull(value()).let { value()!! }
    }
}
