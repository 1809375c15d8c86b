package ru.valrorix.rpmobile.vpn

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import java.net.DatagramPacket
import java.net.DatagramSocket
import kotlin.concurrent.thread
import ru.valrorix.rpmobile.data.SecretStore

/**
 * Раздача VPN в локальную сеть: SOCKS5-шлюз ([Socks5Server]) на [ShareState.port] с паролем
 * раздачи и, пока он работает, маяк для [ShareDiscovery] с адресом, портом и id шлюза, подписанный
 * паролем. Foreground-сервис: живёт, пока раздача включена.
 */
class ShareService : Service() {
    @Volatile private var server: Socks5Server? = null
    private var beacon: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForegroundNotice(
            this, CHANNEL_ID, "Раздача VPN", NOTIFICATION_ID,
            "Раздача VPN включена", "Шлюз SOCKS5 на порту ${ShareState.port}",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0,
        )
        if (server == null) startGateway()
        return START_NOT_STICKY
    }

    private fun startGateway() {
        val store = SecretStore(this)
        val password = store.ensureSharePassword()
        val gatewayId = store.ensureShareGatewayId()
        // A stopped server still reports its closing sessions; only the current one updates the count.
        lateinit var socks: Socks5Server
        socks = Socks5Server(USERNAME, password) { if (server === socks) ShareState.clients = it }
        server = socks
        try {
            socks.start(ShareState.port)
        } catch (_: Exception) {
            // Порт занят — раздача не включается.
            server = null
            stopSelf()
            return
        }
        ShareState.address = localShareAddress()
        ShareState.running = true
        beacon = thread(isDaemon = true, name = "share-beacon") { sendBeacons(socks, password, gatewayId) }
    }

    // Раз в BEACON_INTERVAL_MS: обновить адрес шлюза (точку доступа могут включить позже) и
    // разослать маяк в каждую сеть Wi-Fi / точки доступа с её собственным адресом.
    private fun sendBeacons(socks: Socks5Server, password: String, gatewayId: String) {
        DatagramSocket().use { socket ->
            socket.broadcast = true
            while (socks.isRunning) {
                ShareState.address = localShareAddress()
                for (net in shareAddresses()) {
                    val broadcast = net.broadcast ?: continue
                    val target = ShareTarget(net.address.hostAddress.orEmpty(), socks.port, gatewayId = gatewayId)
                    val data = ShareLink.encode(ShareLink.signBeacon(target, password)).toByteArray()
                    runCatching { socket.send(DatagramPacket(data, data.size, broadcast, ShareDiscovery.PORT)) }
                }
                try {
                    Thread.sleep(BEACON_INTERVAL_MS)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }

    override fun onDestroy() {
        val socks = server
        server = null
        beacon?.interrupt()
        beacon = null
        socks?.stop()
        ShareState.running = false
        ShareState.clients = 0
        super.onDestroy()
    }

    companion object {
        /** Логин шлюза; пароль — пароль раздачи из SecretStore. */
        const val USERNAME = "rpmobile"
        private const val CHANNEL_ID = "share_gateway"
        private const val NOTIFICATION_ID = 2001
        private const val BEACON_INTERVAL_MS = 2_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ShareService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ShareService::class.java))
        }
    }
}
