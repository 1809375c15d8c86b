package ru.valrorix.rpmobile.vpn

import android.content.Context
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.data.SplitTunnelSettings
import ru.valrorix.rpmobile.stubs.DeviceRule

@RunWith(RobolectricTestRunner::class)
class QuickControlsTest {
    @get:Rule(order = 0) val device = DeviceRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun connectNeedsSetupWithoutProfileAndFailsOnSplitWithoutDomains() = runBlocking {
        assertEquals(QuickControls.Outcome.NeedsSetup, QuickControls.connect(context))
        SecretStore(context).saveSplitTunnel(SplitTunnelSettings(enabled = true))
        assertEquals(
            QuickControls.Outcome.Failed("Раздельный туннель включён, но список доменов пуст"),
            QuickControls.connect(context),
        )
    }

    @Test
    fun tileClickOpensTheAppWhenSetupIsNeededAndShowsFailures() {
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()

        tile.onClick()
        val opened = awaitMain { shadowOf(context as android.app.Application).nextStartedActivity }
        assertEquals(context.packageName, opened.component?.packageName)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        SecretStore(context).saveSplitTunnel(SplitTunnelSettings(enabled = true))
        tile.onClick()
        assertEquals("Раздельный туннель включён, но список доменов пуст", awaitMain { ShadowToast.getTextOfLatestToast() })
    }

    /** Runs the main looper (where the tile's coroutine resumes) until [value] gives a result. */
    private fun <T> awaitMain(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        return assertNotNull(value()).let { value()!! }
    }
}
