/*
 * Checks two VpnViewModel rules. The first is which server the dashboard shows for each selected
 * protocol. The second is how applyAccountToSstp reports a missing server, login or password
 * before it copies a complete account package into the SSTP profile.
 */
package ru.valrorix.rpmobile.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.valrorix.rpmobile.data.AccountInfo
import ru.valrorix.rpmobile.data.AccountPackage
import ru.valrorix.rpmobile.data.L2tpProfile
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.data.SelectedProtocol
import ru.valrorix.rpmobile.data.VpnProtocol
import ru.valrorix.rpmobile.stubs.DeviceRule
import ru.valrorix.rpmobile.ui.VpnViewModel.DashboardTarget

/** The rules the Home and Account screens rest on. */
@RunWith(RobolectricTestRunner::class)
class HomeAccountRulesTest {
    @get:Rule val device = DeviceRule()
    /**
     * These are getters, not stored values: each use builds a new SecretStore over the same
     * application context.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val store get() = SecretStore(app)

    @Test
    fun dashboardTargetIsTheSelectedProtocolsServerOrProfile() {
        store.saveL2tp(L2tpProfile(server = "l2tp.example", username = "u", password = "p", psk = "k"))
        // A blank server makes the SSTP profile count as not configured, unlike the filled-in L2TP
        // one.
        store.saveSstp(L2tpProfile(server = " ", username = "u", password = "p", psk = "", protocol = VpnProtocol.SSTP))
        val vm = VpnViewModel(app)
        // associateWith runs in SelectedProtocol order and each selection changes vm, so every
        // entry captures dashboardTarget right after its switch; vm is left on the last protocol.
        val targets = SelectedProtocol.values().associateWith { vm.selectProtocol(it); vm.dashboardTarget }
        // The second field is true only here and for the WireGuard endpoint; the other cases show
        // placeholder texts with false.
        assertEquals(DashboardTarget("l2tp.example", true), targets[SelectedProtocol.L2TP])
        assertEquals(DashboardTarget("не настроен", false), targets[SelectedProtocol.SSTP])
        assertEquals(DashboardTarget("нет конфигураций", false), targets[SelectedProtocol.WIREGUARD])
        // KEY serves as both the private and the public key; the shown target is the Endpoint host
        // without its port.
        vm.addProfile("[Interface]\nPrivateKey = $KEY\nAddress = 10.0.0.2/32\n[Peer]\nPublicKey = $KEY\nEndpoint = wg.example:51820\nAllowedIPs = 0.0.0.0/0")
        assertEquals(DashboardTarget("wg.example", true), vm.dashboardTarget)
    }

    @Test
    fun applyAccountNamesWhatThePackageLacks() {
        val full = AccountPackage(orderNumber = "7", server = "acc.example", username = "user", password = "pass")
        val cases = listOf(
            full.copy(server = null) to "На странице не найден адрес сервера",
            full.copy(username = null) to "На странице не найден логин",
            full.copy(password = null) to "На странице не найден пароль",
            full to null,
        )
        // Each case saves its own account info and builds a new view model, so no case sees state
        // from the one before; the message is null only for the full package.
        val applied = cases.map { (pkg, message) ->
            store.saveAccountInfo(AccountInfo(listOf(pkg), psk = "secret"))
            VpnViewModel(app).also { assertEquals(message, it.applyAccountToSstp()) }
        }
        // The PSK comes from the account info, not from the package, and the applied profile has
        // rememberPsk set.
        assertEquals(L2tpProfile("acc.example", "user", "pass", "secret", protocol = VpnProtocol.SSTP, rememberPsk = true), applied.last().sstpProfile)
    }

    private companion object {
        /**
         * A key string used in the WireGuard config above for both key lines.
         */
        const val KEY = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk="
    }
}
