/*
 * Renders VpnScreen and SplitTunnelScreen in a plain ComponentActivity and drives them as a user
 * would. In the two connect tests a Connect click records a service start intent, which the test
 * replays into L2tpVpnService built through Robolectric.buildService. The test then waits on the
 * shared L2tpState status until it reaches the expected phase. That state is a global object, so
 * L2tpState.idle() runs after each test to keep one test's phase out of the next.
 */
package ru.valrorix.rpmobile.ui.screens

import android.app.Application
import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.net.Inet4Address
import java.net.InetAddress
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.valrorix.rpmobile.stubs.L2tpPeer
import ru.valrorix.rpmobile.stubs.SstpPeer
import ru.valrorix.rpmobile.vpn.L2tpVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valrorix.rpmobile.data.L2tpProfile
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.data.SplitTunnelSettings
import ru.valrorix.rpmobile.stubs.DeviceRule
import ru.valrorix.rpmobile.stubs.TestActivityRule
import ru.valrorix.rpmobile.ui.VpnViewModel
import ru.valrorix.rpmobile.vpn.l2tp.L2tpState

@RunWith(RobolectricTestRunner::class)
class VpnScreensTest {
    /**
     * The device rule is outermost, then TestActivityRule, and the compose rule launches its
     * activity last.
     */
    @get:Rule(order = 0) val device = DeviceRule()
    @get:Rule(order = 1) val testActivity = TestActivityRule()
    @get:Rule(order = 2) val compose = createAndroidComposeRule<ComponentActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the view model is built on first use inside a test, after all rules have been
     * applied.
     */
    private val viewModel by lazy { VpnViewModel(app) }

    @After fun resetTunnelState() = L2tpState.idle()

    @Test
    fun l2tpFormSavesAndRefusesAnEmptyServerAndConnectWantsASavedProfile() {
        // initialTab 1 opens the L2TP tab.
        compose.setContent { VpnScreen(viewModel, onNavigateToAdd = {}, initialTab = 1, onTabChanged = {}) }
        // Connect before any save is refused with a prompt to save the profile first.
        compose.onNodeWithText("Подключиться").performScrollTo().performClick()
        compose.onNodeWithText("Сначала сохраните профиль L2TP").assertExists()
        // Saving the empty form shows the missing-server error.
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        compose.onNodeWithText("Укажите адрес сервера").assertExists()
        compose.onNodeWithText("Сервер").performTextInput("l2tp.example")
        compose.onNodeWithText("Логин").performTextInput("user")
        compose.onNodeWithText("Пароль").performTextInput("secret")
        compose.onNodeWithText("Общий ключ (PSK)").performTextInput("key")
        // After the four fields are filled, the same save succeeds.
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        compose.onNodeWithText("Профиль сохранён").assertExists()
        // Fields the form leaves alone keep the profile's defaults in this equality.
        assertEquals(L2tpProfile("l2tp.example", "user", "secret", "key"), SecretStore(app).loadL2tp())
    }

    @Test
    fun l2tpTabConnectsToThePeerByItsHostNameAndDisconnects() {
        // Parses literal IPv4 text, so no name lookup takes place.
        val ip = { text: String -> InetAddress.getByName(text) as Inet4Address }
        // use closes the peer when the block ends, even when a wait times out.
        L2tpPeer("user", "s3cret", ip("10.9.0.2"), listOf(ip("10.9.0.53")), ip("10.9.0.1"), "vpn-peer.example").use {
            compose.setContent { VpnScreen(viewModel, onNavigateToAdd = {}, initialTab = 1, onTabChanged = {}) }
            compose.onNodeWithText("Сервер").performTextInput("vpn-peer.example")
            compose.onNodeWithText("Логин").performTextInput("user")
            compose.onNodeWithText("Пароль").performTextInput("s3cret")
            // Clicks the first toggle beside the IPsec label, flipping it from its shown state.
            compose.onAllNodes(isToggleable() and hasAnySibling(hasText("IPsec"))).onFirst().performScrollTo().performClick()
            compose.onNodeWithText("Сохранить").performScrollTo().performClick()
            compose.onNodeWithText("Подключиться").performScrollTo().performClick()
            // Robolectric does not start the service by itself, so the recorded start intent is
            // replayed into a service built by hand.
            Robolectric.buildService(L2tpVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            // Allows up to 20 s for the session to come up.
            compose.waitUntil(20_000) { L2tpState.status.value.phase == L2tpState.Phase.CONNECTED }
            // The shown address matches the first address given to the peer.
            compose.onNodeWithText("Адрес: 10.9.0.2").assertExists()
            compose.onNodeWithText("Отключиться").performScrollTo().performClick()
            // Disconnect must bring the shared state back to IDLE.
            compose.waitUntil(5_000) { L2tpState.status.value.phase == L2tpState.Phase.IDLE }
        }
    }

    /** The SSTP peer on the test network; the request line SstpSession sends is a blanked string. */
    @Test
    fun sstpTabStopsAtThePeersUnknownCertificateAndAfterTrustGetsPastTls() {
        val ip = { text: String -> InetAddress.getByName(text) as Inet4Address }
        SstpPeer("user", "s3cret", ip("10.9.0.2"), listOf(ip("10.9.0.53")), ip("10.9.0.1"), "sstp-peer.example", port = 443).use { peer ->
            compose.setContent { VpnScreen(viewModel, onNavigateToAdd = {}, initialTab = 2, onTabChanged = {}) }
            compose.onNodeWithText("Сервер").performTextInput("sstp-peer.example")
            compose.onNodeWithText("Логин").performTextInput("user")
            compose.onNodeWithText("Пароль").performTextInput("s3cret")
            compose.onNodeWithText("Сохранить").performScrollTo().performClick()
            // Each connect builds a new service from the most recent start intent.
            val connect = {
                compose.onNodeWithText("Подключиться").performScrollTo().performClick()
                Robolectric.buildService(L2tpVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            }
            connect()
            // The first attempt ends in ERROR at the peer's unknown certificate.
            compose.waitUntil(20_000) { L2tpState.status.value.phase == L2tpState.Phase.ERROR }
            compose.onNodeWithText("Сервер предъявил сертификат для sstp-peer.example").assertExists()
            // No request line was received, so the session stopped before any request was sent.
            assertEquals(emptyList<String>(), peer.requestLines)
            // Trusting keeps the certificate for the next attempt.
            compose.onNodeWithText("Доверять этому сертификату").performScrollTo().performClick()
            // Resetting to idle makes the next wait observe a new ERROR instead of the old one.
            L2tpState.idle()
            connect()
            compose.waitUntil(20_000) { L2tpState.status.value.phase == L2tpState.Phase.ERROR }
            // This time the peer received a request naming the host.
            assertEquals(listOf("sstp-peer.example"), peer.requestLines)
            // The peer's status line becomes the step shown for the error.
            assertEquals("HTTP/1.1 400 Bad Request", L2tpState.status.value.step)
            // No certificate remains pending once it is trusted.
            assertEquals(null, L2tpState.status.value.certificate)
        }
    }

    @Test
    fun splitScreenSavesChecksAndCopiesDomainsAndRefusesEnabledWithoutAny() {
        compose.setContent { SplitTunnelScreen(viewModel) }
        // The first toggle enables the tunnel.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        compose.onNodeWithText("Добавьте хотя бы один домен для раздельного туннеля").assertExists()
        // The refused save wrote nothing, so the store still holds the defaults.
        assertEquals(SplitTunnelSettings(), SecretStore(app).loadSplitTunnel())
        // Mixed case plus a comment line: only the lowercased domain is kept.
        compose.onNodeWithText("Домены").performTextInput("Localhost\n# комментарий")
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        compose.onNodeWithText("Настройки сохранены").assertExists()
        // The save keeps the tunnel enabled with just the one domain.
        assertEquals(SplitTunnelSettings(enabled = true, domains = listOf("localhost")), SecretStore(app).loadSplitTunnel())
        // Both resolve on Dispatchers.IO through the test hosts file (localhost is 127.0.0.1 there).
        compose.onNodeWithText("Проверить домены").performScrollTo().performClick()
        // Result rows read as domain, dash, address.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("localhost — 127.0.0.1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Копировать IP").performScrollTo().performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The clipboard is polled because the copy may land after the click returns.
        compose.waitUntil(5_000) { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "127.0.0.1" }
    }
}
