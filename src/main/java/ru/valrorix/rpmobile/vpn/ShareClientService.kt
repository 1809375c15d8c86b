package ru.valrorix.rpmobile.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import kotlin.concurrent.thread
import ru.valrorix.rpmobile.data.SecretStore

/**
 * Приём раздачи: VPN-интерфейс этого телефона, весь трафик которого движок [Tun2Socks] ведёт через
 * SOCKS5 телефона-шлюза (логин/пароль, CONNECT, UDP ASSOCIATE для DNS). Состояние — в
 * [ShareClientState] и в SecretStore (setShareClientRunning).
 */
class ShareClientService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            disconnect()
            stopSelf()
            return START_NOT_STICKY
        }
        val host = intent?.getStringExtra(EXTRA_HOST) ?: return START_NOT_STICKY
        val port = intent.getIntExtra(EXTRA_PORT, Socks5Server.DEFAULT_PORT)
        val password = intent.getStringExtra(EXTRA_PASSWORD).orEmpty()
        // A new target replaces the running session.
        disconnect()
        thread(isDaemon = true, name = "share-client") { connect(host, port, password) }
        return START_NOT_STICKY
    }

    private fun connect(host: String, port: Int, password: String) {
        val store = SecretStore(this)
        // The app itself stays outside the tunnel, so the engine's own connections to the gateway
        // go straight over Wi-Fi.
        val fd = runCatching {
            Builder()
                .setSession("RPmobile: приём раздачи")
                .setMtu(MTU)
                .addAddress(TUN_ADDRESS, 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer(DNS_SERVER)
                .addDisallowedApplication(packageName)
                .establish()
        }.getOrNull()
        if (fd == null) {
            ShareClientState.error = "Не удалось создать VPN-интерфейс"
            stopSelf()
            return
        }
        synchronized(this) { tun = fd }
        ShareClientState.error = null
        ShareClientState.connected = true
        store.setShareClientRunning(true)
        val result = Tun2Socks.run(fd.fd, MTU, host, port, ShareService.USERNAME, password, DNS_SERVER)
        // The engine stopped on its own: disconnect() has not taken the tunnel yet.
        val lost = synchronized(this) { (tun === fd).also { if (it) tun = null } }
        if (!lost) return
        runCatching { fd.close() }
        ShareClientState.error = when (result) {
            Tun2Socks.UNREACHABLE -> "Шлюз $host:$port недоступен"
            Tun2Socks.AUTH_FAILED -> "Шлюз не принял пароль"
            else -> "Соединение со шлюзом прервано"
        }
        ShareClientState.connected = false
        store.setShareClientRunning(false)
        stopSelf()
    }

    // Закрыть туннель: движок останавливается, поток соединения завершается.
    private fun disconnect() {
        val fd = synchronized(this) { tun.also { tun = null } } ?: return
        Tun2Socks.stop()
        runCatching { fd.close() }
        ShareClientState.connected = false
        SecretStore(this).setShareClientRunning(false)
    }

    override fun onRevoke() {
        disconnect()
        super.onRevoke()
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_STOP = "ru.valrorix.rpmobile.SHARE_CLIENT_STOP"
        private const val EXTRA_HOST = "host"
        private const val EXTRA_PORT = "port"
        private const val EXTRA_PASSWORD = "password"
        private const val MTU = 1500
        private const val TUN_ADDRESS = "10.111.222.1"
        private const val DNS_SERVER = "1.1.1.1"

        fun start(context: Context, host: String, port: Int, password: String) {
            context.startService(
                Intent(context, ShareClientService::class.java)
                    .putExtra(EXTRA_HOST, host)
                    .putExtra(EXTRA_PORT, port)
                    .putExtra(EXTRA_PASSWORD, password),
            )
        }

        // Through onStartCommand, not stopService: the system keeps a VPN service bound while
        // its tunnel is open.
        fun stop(context: Context) {
            context.startService(Intent(context, ShareClientService::class.java).setAction(ACTION_STOP))
        }
    }
}
