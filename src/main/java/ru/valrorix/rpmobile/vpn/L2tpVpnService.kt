/*
 * Runs an L2TP/IPsec or SSTP client as an Android VPN service: onStartCommand reads the protocol
 * and split-tunnel options from the intent, then a background thread loads the saved profile and
 * builds the tunnel client. When the client reports PPP up through its listener, tunnelUp builds
 * the TUN interface and starts a pump thread that hands outgoing packets to the client, while
 * incoming packets are written to the TUN from the listener. The fields client, tun and pump are
 * shared by these threads and torn down together by shutdown, which the stop, failure, revoke and
 * destroy paths call. Progress, traffic and errors go to L2tpState.
 */
package ru.valrorix.rpmobile.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import ru.valrorix.rpmobile.data.AppSplitMode
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.data.VpnProtocol
import ru.valrorix.rpmobile.vpn.l2tp.L2tpState
import ru.valrorix.rpmobile.vpn.l2tp.L2tpTunnel
import ru.valrorix.rpmobile.vpn.l2tp.ManualSaConfig
import ru.valrorix.rpmobile.vpn.l2tp.ServerCertificate
import ru.valrorix.rpmobile.vpn.l2tp.SstpSession
import ru.valrorix.rpmobile.vpn.l2tp.TunnelClient
import ru.valrorix.rpmobile.vpn.l2tp.TunnelListener

/**
 * VPN-сервис для L2TP/IPsec и SSTP: поднимает [L2tpTunnel] или [SstpSession] по сохранённому
 * профилю, после PPP создаёт TUN-интерфейс и гоняет IP-пакеты в обе стороны. Каждый шаг
 * отражается в [L2tpState].
 */
class L2tpVpnService : VpnService() {

    /**
     * Volatile because the connect thread, listener callbacks, the pump and the main thread all
     * read or clear these fields.
     */
    @Volatile private var client: TunnelClient? = null
    /**
     * Also the pump's run flag: the pump loop ends once this no longer holds the descriptor it
     * started with.
     */
    @Volatile private var tun: ParcelFileDescriptor? = null
    @Volatile private var pump: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stopping goes through onStartCommand as well; it ends the session, resets the shown
        // state and stops the service.
        if (intent?.action == ACTION_STOP) {
            shutdown()
            L2tpState.idle()
            stopSelf()
            return START_NOT_STICKY
        }
        // A missing extra defaults to L2TP; a name that is not a VpnProtocol constant makes
        // valueOf throw.
        val protocol = VpnProtocol.valueOf(intent?.getStringExtra(EXTRA_PROTOCOL) ?: VpnProtocol.L2TP.name)
        val routes = intent?.getStringArrayListExtra(EXTRA_ROUTES).orEmpty()
        val dnsServers = intent?.getStringArrayListExtra(EXTRA_DNS).orEmpty()
        val appMode = AppSplitMode.valueOf(intent?.getStringExtra(EXTRA_APP_MODE) ?: AppSplitMode.OFF.name)
        val apps = intent?.getStringArrayListExtra(EXTRA_APPS).orEmpty()

        // The foreground notice is posted before any work, since start() uses
        // startForegroundService; shutdown then drops any earlier session so a new start replaces
        // it.
        startVpnForeground(this, "${protocol.name}: подключение")
        shutdown()
        L2tpState.resetTraffic()
        L2tpState.connecting("Загрузка профиля")
        // Разрешение имени и сокеты — не на главном потоке.
        Thread({ connect(protocol, routes, dnsServers, appMode, apps) }, "l2tp-service").apply {
            // Daemon so it does not keep the process alive; onStartCommand returns at once while
            // connect runs.
            isDaemon = true; start()
        }
        return START_NOT_STICKY
    }

    private fun connect(
        protocol: VpnProtocol,
        routes: List<String>,
        dnsServers: List<String>,
        appMode: AppSplitMode,
        apps: List<String>,
    ) {
        val store = SecretStore(this)
        val profile = if (protocol == VpnProtocol.SSTP) store.loadSstp() else store.loadL2tp()
        if (profile == null || profile.server.isBlank()) {
            fail("Профиль ${protocol.name} не сохранён")
            return
        }
        val listener = object : TunnelListener {
            // What the builder refuses (a route at a loopback address, say, or establish() itself) fails like no interface.
            override fun onTunnelUp(assignedIp: Inet4Address, dns: List<Inet4Address>) {
                runCatching { tunnelUp(assignedIp, dns, routes, dnsServers, appMode, apps) }.onFailure { fail("Не удалось создать VPN-интерфейс") }
            }

            // With no TUN open yet, or after shutdown cleared it, the packet is dropped; a write
            // error is ignored, but the packet is still counted as received.
            override fun onIpPacket(packet: ByteArray) {
                val out = tun ?: return
                runCatching { FileOutputStream(out.fileDescriptor).write(packet) }
                L2tpState.addRx(packet.size)
            }

            override fun onFailure(message: String) = fail(message)

            override fun onCertificateFailure(certificate: ServerCertificate, message: String) =
                fail(message, certificate)
        }
        // Both branches only construct the client; nothing connects until start() below, and any
        // exception here, such as a failed host lookup, ends in fail with its message.
        val tunnel = try {
            if (protocol == VpnProtocol.SSTP) {
                L2tpState.connecting("Подключение к ${profile.server}")
                SstpSession(
                    host = profile.server,
                    username = profile.username,
                    password = profile.password,
                    protect = { protect(it) },
                    listener = listener,
                    log = L2tpState::append,
                    trustedFingerprints = store.loadTrustedCerts()[profile.server.trim().lowercase()].orEmpty(),
                    insecure = store.isSstpInsecure(),
                )
            } else {
                L2tpState.connecting("Поиск сервера ${profile.server}")
                // Only IPv4 addresses are kept, so a name that resolves only to IPv6 hits the
                // exception on the next line.
                val serverIps = InetAddress.getAllByName(profile.server).filterIsInstance<Inet4Address>()
                if (serverIps.isEmpty()) throw IllegalStateException("У сервера ${profile.server} нет IPv4-адреса")
                // The stage reads IKE / IPsec when either IPsec or a manual SA is configured.
                L2tpState.connecting(if (profile.useIpsec || profile.manualSa != null) "IKE / IPsec" else "L2TP")
                L2tpTunnel(
                    username = profile.username,
                    password = profile.password,
                    psk = profile.psk,
                    serverIps = serverIps,
                    localIpFor = ::localAddressFor,
                    protect = { protect(it) },
                    useIpsec = profile.useIpsec,
                    manualSa = profile.manualSa?.let {
                        ManualSaConfig.parse(it.clientSpi, it.serverSpi, it.encKey, it.authKey)
                    },
                    listener = listener,
                    log = L2tpState::append,
                )
            }
        } catch (e: Exception) {
            fail(e.message ?: "Не удалось найти сервер ${profile.server}")
            return
        }
        // Stored before start() so that tunnelUp, which reads client, finds it when the listener
        // fires.
        client = tunnel
        tunnel.start()
    }

    /** PPP поднят: создаём VPN-интерфейс с выданным адресом и запускаем перекачку пакетов. */
    private fun tunnelUp(
        assignedIp: Inet4Address,
        tunnelDns: List<Inet4Address>,
        routes: List<String>,
        dnsServers: List<String>,
        appMode: AppSplitMode,
        apps: List<String>,
    ) {
        // Returns quietly if shutdown already cleared the client.
        val tunnel = client ?: return
        val dns = dnsServers.ifEmpty { tunnelDns.mapNotNull { it.hostAddress } }
        val builder = Builder()
            .setSession("RPmobile")
            .setMtu(tunnel.mtu)
            .addAddress(assignedIp, 32)
        dns.forEach { builder.addDnsServer(it) }
        // Пустой список маршрутов — весь трафик в туннель.
        if (routes.isEmpty()) {
            builder.addRoute("0.0.0.0", 0)
        } else {
            routes.forEach { builder.addRoute(it.substringBefore('/'), it.substringAfter('/').toInt()) }
        }
        apps.forEach { app ->
            // Удалённое с устройства приложение просто пропускаем.
            runCatching {
                // With OFF the app list adds nothing, so every app goes through the VPN.
                when (appMode) {
                    AppSplitMode.ONLY_SELECTED -> builder.addAllowedApplication(app)
                    AppSplitMode.EXCEPT_SELECTED -> builder.addDisallowedApplication(app)
                    AppSplitMode.OFF -> Unit
                }
            }
        }
        // establish returns null when the app is not prepared for VPN or its permission was
        // revoked.
        val established = builder.establish()
        if (established == null) {
            fail("Не удалось создать VPN-интерфейс")
            return
        }
        // Publishing tun lets onIpPacket start writing and keeps the pump loop running.
        tun = established
        L2tpState.connected(assignedIp.hostAddress, dns, routes.size, routes.isEmpty())
        // Each read returns one packet from the TUN; it is copied to its exact length before
        // sending because the buffer is reused by the next read.
        pump = Thread({
            val input = FileInputStream(established.fileDescriptor)
            val buffer = ByteArray(MAX_PACKET)
            while (tun === established) {
                val length = runCatching { input.read(buffer) }.getOrDefault(-1)
                // A read error counts as end of stream, so closing the descriptor in shutdown also
                // ends the loop.
                if (length < 0) break
                if (length == 0) continue
                client?.sendIpPacket(buffer.copyOf(length))
                L2tpState.addTx(length)
            }
        }, "l2tp-tun").apply { isDaemon = true; start() }
    }

    /** Адрес этого устройства, с которого виден сервер (для IKE ID и NAT-D). */
    private fun localAddressFor(server: Inet4Address): Inet4Address? = runCatching {
        // Connecting a UDP socket sends nothing; the OS only picks the route and source address
        // toward the server's port 500, read back below. It is protected so this lookup is not
        // routed into the VPN itself.
        DatagramSocket().use { socket ->
            protect(socket)
            socket.connect(InetSocketAddress(server, 500))
            socket.localAddress as? Inet4Address
        }
    }.getOrNull()

    /**
     * The failure is recorded before teardown so the UI keeps the message and certificate; the
     * foreground notice is removed as well.
     */
    private fun fail(message: String, certificate: ServerCertificate? = null) {
        L2tpState.failed(message, certificate)
        shutdown()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The client is stopped first, then tun is cleared before it is closed so the pump's identity
     * check and onIpPacket stop using it, then the pump is interrupted. Every field may already be
     * null, so a second call does nothing.
     */
    private fun shutdown() {
        client?.stop()
        client = null
        val closing = tun
        tun = null
        runCatching { closing?.close() }
        pump?.interrupt()
        pump = null
    }

    override fun onRevoke() {
        // Система отозвала VPN (например, включили другой VPN).
        shutdown()
        L2tpState.idle()
        stopSelf()
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_STOP = "ru.valrorix.rpmobile.vpn.L2TP_STOP"
        private const val EXTRA_PROTOCOL = "protocol"
        private const val EXTRA_ROUTES = "routes"
        private const val EXTRA_DNS = "dns"
        private const val EXTRA_APP_MODE = "app_mode"
        private const val EXTRA_APPS = "apps"
        private const val MAX_PACKET = 32767

        fun start(
            context: Context,
            protocol: VpnProtocol,
            routes: List<String>,
            dnsServers: List<String>,
            appMode: AppSplitMode,
            apps: List<String>,
        ) {
            // Lists are copied into ArrayList because that is the type putStringArrayListExtra
            // takes.
            val intent = Intent(context, L2tpVpnService::class.java)
                .putExtra(EXTRA_PROTOCOL, protocol.name)
                .putStringArrayListExtra(EXTRA_ROUTES, ArrayList(routes))
                .putStringArrayListExtra(EXTRA_DNS, ArrayList(dnsServers))
                .putExtra(EXTRA_APP_MODE, appMode.name)
                .putStringArrayListExtra(EXTRA_APPS, ArrayList(apps))
            // Started as a foreground service, matching the startVpnForeground call at the top of
            // onStartCommand.
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            // Если сервис не запущен, а приложение в фоне, система не даст его запустить — и
            // останавливать нечего.
            runCatching { context.startService(Intent(context, L2tpVpnService::class.java).setAction(ACTION_STOP)) }
        }
    }
}
