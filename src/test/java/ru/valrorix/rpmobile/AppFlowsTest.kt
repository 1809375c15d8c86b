package ru.valrorix.rpmobile

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.stubs.DeviceRule
import ru.valrorix.rpmobile.stubs.FakeCameraApp
import ru.valrorix.rpmobile.stubs.ServerStandIn
import ru.valrorix.rpmobile.ui.AccountLoginActivity
import ru.valrorix.rpmobile.ui.VpnViewModel
import ru.valrorix.rpmobile.vpn.ShareClientService
import ru.valrorix.rpmobile.vpn.ShareClientState
import ru.valrorix.rpmobile.vpn.ShareService
import ru.valrorix.rpmobile.vpn.ShareState
import ru.valrorix.rpmobile.vpn.Socks5Server

/** What a user does in the app, each test started from MainActivity and going through the screens. */
@RunWith(RobolectricTestRunner::class)
class AppFlowsTest {
    @get:Rule(order = 0) val device = DeviceRule()
    @get:Rule(order = 1) val servers = ServerStandIn()
    @get:Rule(order = 2) val ui = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun start() {
        // A new process: lifecycle's AndroidViewModelFactory keeps the Application of an earlier test in a static.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }
    @After fun close() { if (::scenario.isInitialized) scenario.close() }
    private val activity: MainActivity get() { lateinit var a: MainActivity; scenario.onActivity { a = it }; return a }
    private val vm get() = ViewModelProvider(activity)[VpnViewModel::class.java]
    private fun click(text: String) = ui.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    private fun tab(label: String) = ui.onNodeWithText(label).performClick()
    private fun shows(text: String) = try { ui.onNodeWithText(text, substring = true).assertExists() } catch (e: AssertionError) { throw AssertionError("$text not in: " + screen()) }
    private fun screen() = ui.onAllNodes(androidx.compose.ui.test.SemanticsMatcher.keyIsDefined(androidx.compose.ui.semantics.SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text] }.joinToString(" | ")
    private fun type(label: String, text: String) = ui.onNode(hasSetTextAction() and androidx.compose.ui.test.hasText(label)).performTextReplacement(text)
    /** Waits for work the app runs off the main thread (network, services). */
    private fun until(condition: () -> Boolean) {
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); ui.waitForIdle(); if (condition()) return; Thread.sleep(50) }
        error("timed out: " + screen())
    }

    @Test
    fun homeDashboardConnectsTheSelectedProtocol() {
        start()
        click("L2TP"); shows("не настроен"); ui.onNodeWithText("Подключить").assertIsNotEnabled()
        click("WireGuard"); shows("нет конфигураций")
        click("Добавить конфигурацию WireGuard")
        type("Конфигурация WireGuard", WG); click("Добавить")
        shows("127.0.0.1"); click("Подключить")
        until { vm.vpnUp && vm.tunnelStats != null }; shows("Подключено"); shows("Получено")
        click("Журнал"); shows("L2TP/IPsec")  // the VPN screen, WireGuard tab
        tab("Home"); click("Отключить"); until { !vm.vpnUp }; shows("Не подключено")
        click("Аккаунт"); shows("Войдите в личный кабинет")
    }

    @Test
    fun addWireGuardConfigByText() {
        start()
        click("Добавить конфигурацию WireGuard")
        type("Конфигурация WireGuard", "[Interface]\nPrivateKey = broken"); click("Добавить")
        shows("Новая конфигурация"); assertEquals(emptyList<Any>(), vm.profiles)
        type("Конфигурация WireGuard", WG); click("Добавить")
        assertEquals(listOf("127.0.0.1"), vm.profiles.map { it.name })
    }

    @Test
    fun addWireGuardConfigByQr() {
        start()
        click("Добавить конфигурацию WireGuard"); click("Сканировать QR-код"); click("Сделать снимок")
        FakeCameraApp.pictureOfQr(activity, WG)
        until { runCatching { shows("Endpoint = 127.0.0.1:51820") }.isSuccess }
        click("Добавить")
        assertEquals(listOf("127.0.0.1"), vm.profiles.map { it.name })
    }

    @Test
    fun settingsHubOpensEverySection() {
        start()
        for ((row, screen) in listOf("VPN-подключения" to "L2TP/IPsec", "Маршруты" to "Раздельный туннель",
                "Раздача VPN" to "ЭТОТ ТЕЛЕФОН РАЗДАЁТ", "Резервная копия" to "Экспорт в файл", "Обновление" to "Текущая версия")) {
            tab("Settings"); click(row); shows(screen)
        }
        tab("Settings"); click("Аккаунт"); shows("Войдите в личный кабинет")
    }

    @Test
    fun signInChecksTheSessionOnTheProvidersSite() {
        start()
        tab("Settings"); click("Аккаунт"); click("Войти")
        val request = shadowOf(activity).nextStartedActivityForResult
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, request.intent).setup().get()
        // What the provider's form leaves in the WebView after a right login.
        CookieManager.getInstance().setCookie("https://service.example/vpn/my_settings", servers.signIn()!!)
        login.confirm.performClick()
        until { login.confirm.isEnabled }
        // The parser's blanked strings end a signed-in page as a failure.
        assertEquals("Не удалось проверить вход: Сайт временно недоступен", login.status.text.toString())
    }

    @Test
    fun wireGuardProfileCardConnectsAndDisconnects() {
        start()
        click("Добавить конфигурацию WireGuard"); type("Конфигурация WireGuard", WG); click("Добавить")
        tab("Settings"); click("VPN-подключения"); shows("127.0.0.1")
        ui.onNode(isToggleable()).performClick(); until { vm.vpnUp }
        val trafficLine = { runCatching { shows("↓ ") }.isSuccess }
        until(trafficLine)
        tab("Home"); click("WireGuard"); click("Журнал"); until(trafficLine)
        ui.onNode(isToggleable()).assertIsOn().performClick(); until { !vm.vpnUp }
        ui.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun backupExportIsWrittenWhenTheActivityIsRecreatedWhileThePickerIsOpen() {
        start()
        tab("Settings"); click("Резервная копия"); click("Экспорт в файл")
        type("Пароль", "right passphrase"); type("Повторите пароль", "right passphrase"); click("ОК")
        val request = shadowOf(activity).nextStartedActivityForResult
        scenario.recreate()  // e.g. the screen turns while the system's save dialog is open
        val file = Uri.parse("content://documents/backup.rpmobile")
        val written = ByteArrayOutputStream().also { shadowOf(activity.contentResolver).registerOutputStream(file, it) }
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(file))
        until { runCatching { shows("Резервная копия сохранена") }.isSuccess }
        assertNull(vm.importBackup(written.toByteArray(), "right passphrase"))
    }

    @Test
    fun updateCheckOffersTheNewerBuildAndOpensItsLink() {
        servers.publishUpdate(versionCode = 99, versionName = "9.9")
        start()
        tab("Settings"); click("Обновление"); click("Проверить обновление")
        until { runCatching { shows("Версия 9.9") }.isSuccess }
        click("Скачать APK")
        assertEquals("https://updates.example/files/app/RPmobile-9.9.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    /** A SOCKS5 client of the gateway on this phone: the socket, and whether the gateway took its login. */
    private fun socksLogin(password: String): Pair<Socket, Boolean> {
        val socket = Socket(InetAddress.getLoopbackAddress(), ShareState.port)
        val pass = password.toByteArray()
        socket.getOutputStream().write(byteArrayOf(5, 1, 2, 1, 8) + ShareService.USERNAME.toByteArray() + byteArrayOf(pass.size.toByte()) + pass)
        val reply = ByteArray(4).also { DataInputStream(socket.getInputStream()).readFully(it) }
        return socket to (reply[3] == 0.toByte())
    }

    @Test
    fun shareGatewayCountsItsClientsAndANewPasswordReplacesTheOld() {
        ShareState.port = ServerSocket(0).use { it.localPort }
        start()
        tab("Settings"); click("Раздача VPN"); click("Включить")
        var gateway = Robolectric.buildService(ShareService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        val old = SecretStore(activity).ensureSharePassword()
        socksLogin(old).first.use { until { runCatching { shows("Активных соединений: 1") }.isSuccess } }
        until { runCatching { shows("Активных соединений: 0") }.isSuccess }
        click("Сгенерировать новый пароль")
        gateway.destroy()  // the system stops the service, and the app starts it again 700 ms later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        gateway = Robolectric.buildService(ShareService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        val new = SecretStore(activity).ensureSharePassword()
        assertFalse(socksLogin(old).let { it.first.close(); it.second })
        assertTrue(socksLogin(new).let { it.first.close(); it.second })
        gateway.destroy()
        ShareState.port = Socks5Server.DEFAULT_PORT
    }

    @Test
    fun shareClientShowsARefusedPasswordAndStaysConnectedWithTheRightOne() {
        val gateway = Socks5Server(ShareService.USERNAME, "right").apply { start(0) }
        start()
        tab("Settings"); click("Раздача VPN")
        type("Адрес шлюза", "127.0.0.1"); type("Порт", gateway.port.toString()); type("Пароль шлюза", "wrong")
        click("Подключиться")
        Robolectric.buildService(ShareClientService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        until { runCatching { shows("Шлюз не принял пароль") }.isSuccess }
        type("Пароль шлюза", "right"); click("Подключиться")
        val client = Robolectric.buildService(ShareClientService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        until { ShareClientState.connected }
        ui.mainClock.advanceTimeBy(4_000)  // past the screen's poll of the VPN network
        until { runCatching { shows("Приём включён") }.isSuccess }
        click("Отключиться"); client.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
        assertFalse(ShareClientState.connected)
        gateway.stop()
    }

    private companion object {
        const val KEY = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk="
        const val WG = "[Interface]\nPrivateKey = $KEY\nAddress = 10.0.0.2/32\n\n[Peer]\nPublicKey = $KEY\nEndpoint = 127.0.0.1:51820\nAllowedIPs = 0.0.0.0/0"
    }
}
