package ru.valrorix.rpmobile

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.valrorix.rpmobile.data.AccountInfo
import ru.valrorix.rpmobile.data.AccountPackage
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.stubs.DeviceRule
import ru.valrorix.rpmobile.stubs.ServerStandIn
import ru.valrorix.rpmobile.ui.VpnViewModel

/** The account past the sign-in: the packages a confirmed session saved, chosen, applied, refreshed, logged out. */
@RunWith(RobolectricTestRunner::class)
class AccountPackagesTest {
    private val first = AccountPackage(orderNumber = "101", plan = "Стандарт", server = "nl-1.alpha-net.example", username = "u1", password = "p1", status = "Доступ разрешен")
    @get:Rule(order = 0) val device = DeviceRule()
    @get:Rule(order = 1) val servers = ServerStandIn()
    // What AccountLoginActivity saves for a confirmed session (the blanked parser strings stop the real one).
    @get:Rule(order = 2) val signedIn = object : ExternalResource() {
        override fun before() = SecretStore(RuntimeEnvironment.getApplication()).run {
            // A new process: lifecycle's AndroidViewModelFactory keeps the Application of an earlier test in a static.
            AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            saveAccountSession(servers.signIn()!!)
            saveAccountInfo(AccountInfo(listOf(first, first.copy(orderNumber = "102", plan = "Семейный", server = "de-1.alpha-net.example")), psk = "k"))
        }
    }
    @get:Rule(order = 3) val app = createAndroidComposeRule<MainActivity>()

    private fun click(text: String) = app.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()
    private fun shows(text: String) = app.onNodeWithText(text, substring = true).assertExists()

    @Test
    fun packagesApplyToL2tpRefreshAndLogOut() {
        val vm = ViewModelProvider(app.activity)[VpnViewModel::class.java]
        shows("Стандарт")  // the Home summary: the first package in display order
        click("Аккаунт"); click("Семейный"); click("В L2TP"); shows("Профиль L2TP обновлён")
        assertEquals("de-1.alpha-net.example", vm.l2tpProfile?.server)
        click("Обновить")
        repeat(100) { if (!vm.accountLoading) return@repeat; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        shows("Сайт временно недоступен")  // the blanked parser strings end a signed-in page so
        click("Выйти из аккаунта"); shows("Войдите в личный кабинет")
    }
}
