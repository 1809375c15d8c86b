package ru.valrorix.rpmobile.ui

import android.app.Application
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.flow.FlowCollector
import ru.valrorix.rpmobile.vpn.VpnForegroundService

/**
 * Приёмник состояния туннеля: обновляет [VpnViewModel.connectionState], а при переходе
 * в DOWN с активным профилем сбрасывает профиль и останавливает foreground-сервис.
 */
internal class ConnectionStateCollector(
    private val model: VpnViewModel,
) : FlowCollector<Tunnel.State> {
    override suspend fun emit(value: Tunnel.State) {
        // The state is stored before the check, so the UI sees every transition, DOWN included.
        model.connectionState = value
        // Only a DOWN while a profile is active triggers the reset; once the profile is cleared,
        // later DOWN states change nothing, so the service is stopped once per drop.
        if (value == Tunnel.State.DOWN && model.activeProfileId != null) {
            // Туннель упал сам по себе — обнуляем статус, чтобы кнопка не зависла в «Отключить».
            model.activeProfileId = null
            model.activeRouteCount = 0
            VpnForegroundService.stop(model.getApplication<Application>())
        }
    }
}
