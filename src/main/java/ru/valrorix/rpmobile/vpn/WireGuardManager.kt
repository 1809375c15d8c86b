package ru.valrorix.rpmobile.vpn

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import ru.valrorix.rpmobile.data.AppSplitMode
import ru.valrorix.rpmobile.data.TunnelStats

/**
 * Один туннель WireGuard на процесс поверх GoBackend (wg-go). Состояние туннеля
 * публикуется в [state]; его меняют connect/disconnect и сам backend (например, когда
 * система отзывает VPN).
 */
class WireGuardManager private constructor(context: Context) {

    private val backend = GoBackend(context)

    private val _state = MutableStateFlow(Tunnel.State.DOWN)
    val state: StateFlow<Tunnel.State> = _state.asStateFlow()

    private val tunnel = object : Tunnel {
        override fun getName(): String = TUNNEL_NAME

        override fun onStateChange(newState: Tunnel.State) {
            _state.value = newState
        }
    }

    fun currentState(): Tunnel.State = backend.getState(tunnel)

    /**
     * Поднимает туннель по сохранённому тексту конфигурации. routes == null — полный
     * туннель (AllowedIPs из конфигурации), иначе только эти маршруты.
     */
    suspend fun connect(
        configText: String,
        routes: List<String>?,
        dnsServers: List<String>,
        appMode: AppSplitMode,
        apps: List<String>,
    ): Result<Tunnel.State> = withContext(Dispatchers.IO) {
        runCatching {
            val text = SplitTunnel.applyOverrides(configText, routes, dnsServers, appMode, apps)
            val config = Config.parse(BufferedReader(StringReader(text)))
            backend.setState(tunnel, Tunnel.State.UP, config).also { _state.value = it }
        }
    }

    suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            backend.setState(tunnel, Tunnel.State.DOWN, null)
            _state.value = Tunnel.State.DOWN
        }
    }

    /** Счётчики трафика по всем пирам и время последнего рукопожатия. */
    suspend fun statistics(): TunnelStats = withContext(Dispatchers.IO) {
        val stats = backend.getStatistics(tunnel)
        val handshake = stats.peers().maxOfOrNull { stats.peer(it)?.latestHandshakeEpochMillis() ?: 0L } ?: 0L
        TunnelStats(stats.totalRx(), stats.totalTx(), handshake, System.currentTimeMillis())
    }

    companion object {
        private const val TUNNEL_NAME = "rpmobile"

        @Volatile
        private var instance: WireGuardManager? = null

        fun get(context: Context): WireGuardManager =
            instance ?: synchronized(this) {
                instance ?: WireGuardManager(context.applicationContext).also { instance = it }
            }
    }
}
