/*
 * Starts and stops the VPN tunnel from one place. connect checks VPN consent and the split-tunnel
 * settings, then tears down any running L2TP/SSTP or WireGuard session. It next resolves
 * split-tunnel domains into routes, launches the tunnel for the stored selected protocol and maps
 * the result to an Outcome. Status is read from the shared L2tpState and WireGuardManager state
 * rather than kept here, and disconnect stops both tunnel kinds and the foreground service
 * whichever one is running.
 */
package ru.valrorix.rpmobile.vpn

import android.content.Context
import android.net.VpnService
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.vpn.l2tp.L2tpState

/**
 * Единая точка запуска и остановки туннеля. Суспендится и работает на
 * Dispatchers.IO.
 */
object QuickControls {

    /**
     * Result of connect; Failed carries either the exception message or a fixed fallback text.
     */
    sealed interface Outcome {
        data object Connected : Outcome
        data object Disconnected : Outcome

        /**
         * Нет согласия VpnService.prepare() или нет настроенного профиля —
         * нужна настройка через интерфейс приложения.
         */
        data object NeedsSetup : Outcome
        data class Failed(val message: String) : Outcome
    }

    /** Поднят ли сейчас туннель L2TP/SSTP (или подключается) либо WireGuard. */
    fun isConnected(context: Context): Boolean {
        // CONNECTING counts as connected, so a tunnel still being set up is reported as up.
        val phase = L2tpState.status.value.phase
        return phase == L2tpState.Phase.CONNECTING || phase == L2tpState.Phase.CONNECTED ||
            WireGuardManager.get(context).state.value == Tunnel.State.UP
    }

    /** Активировать сохранённый профиль выбранного протокола. */
    suspend fun connect(context: Context): Outcome = withContext(Dispatchers.IO) {
        // A non-null intent means VPN consent has not been granted; obtaining it needs an
        // activity, so it is reported as NeedsSetup instead of being requested here.
        if (VpnService.prepare(context) != null) return@withContext Outcome.NeedsSetup

        val store = SecretStore(context)
        val split = store.loadSplitTunnel()
        // Checked before anything is torn down, so an invalid split config leaves the current
        // tunnel running.
        if (split.enabled && split.domains.isEmpty()) {
            return@withContext Outcome.Failed("Раздельный туннель включён, но список доменов пуст")
        }
        val wireGuard = WireGuardManager.get(context)

        // Перед новым подключением гасим прошлую сессию L2TP/SSTP и WireGuard.
        if (L2tpState.status.value.phase != L2tpState.Phase.IDLE) {
            L2tpVpnService.stop(context)
            L2tpState.idle()
        }
        // Any WireGuard state other than DOWN, including a transition, triggers a disconnect, and
        // its foreground service goes with it.
        if (wireGuard.state.value != Tunnel.State.DOWN) {
            wireGuard.disconnect()
            VpnForegroundService.stop(context)
        }
        // Короткая пауза после остановки прошлого туннеля.
        delay(700)

        // Раздельное туннелирование: список доменов → маршруты, разрешение
        // адресов происходит в момент подключения.
        val resolvedRoutes: List<String>? =
            if (!split.enabled) {
                // null marks split tunneling as off; the L2TP/SSTP branch turns it into an empty
                // list, while WireGuard receives it unchanged.
                null
            } else {
                // Partial resolution is accepted: connect fails only when no domain yields an
                // address, and the message then lists the failed domains.
                val resolution = SplitTunnel.resolve(split.domains)
                if (resolution.ips.isEmpty()) {
                    return@withContext Outcome.Failed(
                        "Не удалось определить IP адреса доменов: ${resolution.failed.keys.joinToString(", ")}"
                    )
                }
                // DNS-серверы тоже направляются в туннель.
                (SplitTunnel.routes(resolution.ips) + SplitTunnel.routes(split.dnsServers)).distinct()
            }

        // Выбранный протокол определяет, какой туннель запускать.
        val selected = store.loadSelectedProtocol()
        when (selected) {
            ru.valrorix.rpmobile.data.SelectedProtocol.L2TP,
            ru.valrorix.rpmobile.data.SelectedProtocol.SSTP -> {
                val proto =
                    if (selected ==
                        ru.valrorix.rpmobile.data.SelectedProtocol.SSTP
                    ) {
                        ru.valrorix.rpmobile.data.VpnProtocol.SSTP
                    } else {
                        ru.valrorix.rpmobile.data.VpnProtocol.L2TP
                    }
                val profile = if (proto ==
                    ru.valrorix.rpmobile.data.VpnProtocol.SSTP
                ) {
                    store.loadSstp()
                } else {
                    store.loadL2tp()
                }
                // A missing profile or one with a blank server counts as not configured.
                if (profile == null || profile.server.isBlank()) return@withContext Outcome.NeedsSetup
                return@withContext try {
                    L2tpVpnService.start(
                        context, proto, resolvedRoutes ?: emptyList(),
                        split.dnsServers, split.appMode, split.apps
                    )
                    // Connected is returned as soon as start returns without throwing.
                    Outcome.Connected
                } catch (e: Throwable) {
                    Outcome.Failed(e.message ?: "Не удалось запустить подключение")
                }
            }
            // WireGuard falls through to the code after the when; the L2TP/SSTP branch always
            // returns.
            ru.valrorix.rpmobile.data.SelectedProtocol.WIREGUARD -> Unit
        }

        // The last used profile id is looked up first, with the first profile as fallback; an
        // empty list yields NeedsSetup.
        val profiles = store.loadProfiles()
        // Предпочитаем последний выбранный профиль, иначе первый из списка.
        val profile = profiles.find { it.id == store.loadLastWireGuardProfileId() }
            ?: profiles.firstOrNull()
            ?: return@withContext Outcome.NeedsSetup
        // Saved before connecting, so this profile stays preferred even if the connection fails.
        store.saveLastWireGuardProfileId(profile.id)
        // The foreground service is started, with the profile name, only after WireGuard connects
        // successfully.
        wireGuard.connect(profile.text, resolvedRoutes, split.dnsServers, split.appMode, split.apps).fold(
            onSuccess = {
                VpnForegroundService.start(context, profile.name)
                Outcome.Connected
            },
            onFailure = { e -> Outcome.Failed(e.message ?: "Подключение не удалось") },
        )
    }

    suspend fun disconnect(context: Context) {
        withContext(Dispatchers.IO) {
            // Both tunnel kinds are stopped without checking which is active, and L2tpState is
            // reset to idle.
            L2tpVpnService.stop(context)
            L2tpState.idle()
            WireGuardManager.get(context).disconnect()
            // Stopped after WireGuard is down, mirroring connect, which starts it only for a
            // successful WireGuard connection.
            VpnForegroundService.stop(context)
        }
    }
}
