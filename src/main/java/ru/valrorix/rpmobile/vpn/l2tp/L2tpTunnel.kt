/*
 * Brings up an L2TP tunnel to one of several IPv4 servers and carries PPP inside it. The L2TP
 * traffic goes over ESP, with keys from IKEv1 with a pre-shared key or from a manual SA config, or
 * as plain UDP to port 1701. connect runs on a background thread and tries each address in turn,
 * closing sockets between attempts. Every path ends the same way: build PppSession, then
 * L2tpSession, establish L2TP, start PPP, then start the tick thread that drives timers. The
 * sockets and sessions live in nullable fields cleared by closeSockets, while the stopped and
 * failed flags end all loops and let stop and fail run their bodies at most once.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * L2TP-подключение: IKEv1 (PSK) → ESP → L2TP → PPP, либо L2TP без IPsec. Все
 * UDP-сокеты обязаны быть защищены от VPN-маршрута через [protect] (иначе петля).
 */
class L2tpTunnel(
    private val username: String,
    private val password: String,
    private val psk: String,
    private val serverIps: List<Inet4Address>,
    private val localIpFor: (Inet4Address) -> Inet4Address?,
    private val protect: (DatagramSocket) -> Boolean,
    /** false — L2TP без IPsec: PPP напрямую в UDP-1701. */
    private val useIpsec: Boolean = true,
    /** Не null — ESP без IKE по ручным SPI/ключам. */
    private val manualSa: ManualSaConfig? = null,
    private val listener: TunnelListener,
    private val log: (String) -> Unit,
) : TunnelClient {
    /**
     * stopped is set only by stop and failed only by fail; the connect loop, the plain reader and
     * the tick thread all poll both.
     */
    private val stopped = AtomicBoolean(false)
    private val failed = AtomicBoolean(false)

    private var connectThread: Thread? = null
    private var tickThread: Thread? = null
    /**
     * Kept in fields so closeSockets, which may run from stop on another thread, can close them
     * and make a blocked receive throw.
     */
    private var ikeSocket: DatagramSocket? = null
    private var natSocket: DatagramSocket? = null
    private var plainSocket: DatagramSocket? = null
    private var plainReader: Thread? = null
    private var esp: EspTransport? = null
    private var l2tp: L2tpSession? = null
    private var ppp: PppSession? = null

    interface Listener : TunnelListener

    override fun start() {
        // IKE/ESP могут блокировать на секунды, а UI-поток не должен ждать VPN.
        connectThread = Thread(::connect, "l2tp-connect").apply { isDaemon = true; start() }
    }

    override fun stop() {
        // Only the first call proceeds; fail also calls stop, so a later user stop after a failure
        // does nothing.
        if (!stopped.compareAndSet(false, true)) return
        closeSockets()
        // Прерываем поток подключения.
        connectThread?.interrupt()
    }

    /** IP-пакет из TUN → в туннель. */
    override fun sendIpPacket(packet: ByteArray) { ppp?.sendIp(packet) }

    /**
     * Before PPP exists or after teardown, ppp is null and DEFAULT_TUN_MTU is reported.
     */
    override val mtu: Int get() = ppp?.tunnelMtu ?: DEFAULT_TUN_MTU

    private fun connect() {
        // Несколько адресов сервера: перебираем по очереди.
        var lastError = "Не удалось подключиться"
        // Returns on the first address that connects; a failure records the staged message and
        // closes sockets so the next attempt starts from empty fields.
        serverIps.forEachIndexed { index, serverIp ->
            if (stopped.get() || failed.get()) return
            try {
                connectTo(serverIp)
                return // успех
            } catch (e: Exception) {
                val raw = e.message ?: "неизвестная ошибка"
                lastError = stageOf(raw)
                log("Сервер ${serverIp.hostAddress}: $lastError")
                closeSockets()
                if (index < serverIps.lastIndex) log("Пробуем следующий адрес сервера")
            }
        }
        // Reports the last error once all addresses fail, unless the user stopped; if a callback
        // already called fail, the second call returns at its compareAndSet.
        if (!stopped.get()) fail(lastError)
    }

    private fun connectTo(serverIp: Inet4Address) {
        val localIp = localIpFor(serverIp)
            ?: throw IkeException("Нет IPv4-маршрута к ${serverIp.hostAddress}")

        // A manual SA takes precedence, so ESP is used even when useIpsec is false.
        when {
            manualSa != null -> connectManualIpsec(serverIp, localIp, manualSa)
            useIpsec -> connectIpsec(serverIp, localIp)
            else -> connectPlain(serverIp, localIp)
        }
    }

    /** L2TP без IPsec: голый PPP поверх UDP/1701. */
    private fun connectPlain(serverIp: Inet4Address, localIp: Inet4Address) {
        // Port 0 lets the OS pick the local port; connecting the socket lets later sends omit the
        // destination.
        val socket = openSocket(0)
        socket.connect(InetSocketAddress(serverIp, PORT_L2TP))
        plainSocket = socket
        log("L2TP: без IPsec, сервер ${serverIp.hostAddress}:$PORT_L2TP, локальный адрес ${localIp.hostAddress}")

        val ppp = PppSession(
            username, password,
            sendFrame = { payload -> l2tp?.sendData(payload) },
            onIpPacket = { packet -> listener.onIpPacket(packet) },
            onUp = { address, dns -> listener.onTunnelUp(address, dns) },
            onFailure = ::fail,
            log = log,
        )
        // Assigned before the L2TP session exists because onPppFrame reads this.ppp, and sendFrame
        // looks up l2tp lazily on each call.
        this.ppp = ppp

        // Frames from PPP reach this send via sendFrame, which reads the l2tp field on every call.
        val l2tp = L2tpSession(
            sendPayload = { payload -> socket.send(DatagramPacket(payload, payload.size)) },
            onPppFrame = { frame -> this.ppp?.onFrame(frame) },
            onSessionFailed = ::fail,
            log = log,
        )
        this.l2tp = l2tp

        // Started before establish, so datagrams arriving during it are already handed to the
        // session.
        plainReader = Thread({ plainReceiveLoop(socket) }, "l2tp-plain").apply {
            isDaemon = true; start()
        }

        log("L2TP: установка туннеля")
        l2tp.establish()
        log("PPP: старт согласования")
        ppp.start()
        startTick()
    }

    /** L2TP без IPsec: UDP-1701 напрямую в L2TP-сессию. */
    private fun plainReceiveLoop(socket: DatagramSocket) {
        // 65535 bytes covers any UDP datagram; the buffer is reused, which is why each payload is
        // copied out before the next receive.
        val buffer = ByteArray(65535)
        while (!stopped.get() && !failed.get()) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
            } catch (_: SocketTimeoutException) {
                continue
            } catch (e: Exception) {
                // Any other error, such as the socket being closed by closeSockets, ends the
                // reader.
                return
            }
            // l2tp becomes null after closeSockets, which also ends the loop.
            val session = l2tp ?: return
            session.onPacket(packet.data.copyOfRange(packet.offset, packet.offset + packet.length))
        }
    }

    private fun connectIpsec(serverIp: Inet4Address, localIp: Inet4Address) {
        // openSocket falls back to an ephemeral port if 500 is taken, but 4500 must be bound
        // exactly.
        val ike = openSocket(PORT_IKE)            // 500
        val nat = openSocket(PORT_NAT_T)          // 4500 — NAT-T
        ikeSocket = ike
        natSocket = nat
        log("L2TP: сервер ${serverIp.hostAddress}, локальный адрес ${localIp.hostAddress}")
        log("L2TP: локальные порты UDP ${ike.localPort} / ${nat.localPort}")

        val ikeV1 = IkeV1Session(ike, nat, localIp, serverIp, psk, log)
        val connection = ikeV1.negotiate()
        // ESP без UDP-инкапсуляции (NAT-T) не поддерживается — не подключаемся.
        if (connection.sa.udpPort != PORT_NAT_T) {
            throw IkeException(
                "Сервер не включил NAT-T: ESP без UDP-инкапсуляции этот клиент принимать не умеет. " +
                    "Включите NAT-T на сервере.",
            )
        }
        // IKE datagrams that arrive after negotiation are routed back to the IKE session through
        // onIkeDatagram.
        val espTransport = EspTransport(
            socket = connection.socket,
            serverIp = serverIp,
            sa = connection.sa,
            onL2tpPayload = ::handleL2tpPayload,
            onError = ::fail,
            log = log,
            onIkeDatagram = ikeV1::handleLateIke,
        )
        esp = espTransport
        espTransport.start()
        startL2tpOverEsp(espTransport)
    }

    /** Ручные SA: ESP по заданным SPI/ключам, без IKE-фазы. */
    private fun connectManualIpsec(serverIp: Inet4Address, localIp: Inet4Address, cfg: ManualSaConfig) {
        // ESP по ручным SA — только через NAT-T (UDP/4500).
        val nat = openSocket(PORT_NAT_T)
        // Stored so closeSockets closes it on stop or before the next server.
        natSocket = nat
        log("L2TP: ESP без IKE (ручные SA), сервер ${serverIp.hostAddress}:$PORT_NAT_T, локальный адрес ${localIp.hostAddress}")
        val espTransport = EspTransport(
            socket = nat,
            serverIp = serverIp,
            sa = cfg.toEspSa(),
            onL2tpPayload = ::handleL2tpPayload,
            onError = ::fail,
            log = log,
        )
        esp = espTransport
        espTransport.start()
        // Only IkeException gets the hint appended; the original text stays at the front, so
        // stageOf still classifies it.
        try {
            startL2tpOverEsp(espTransport)
        } catch (e: IkeException) {
            throw IkeException("${e.message}. Проверьте, что на сервере заданы те же SPI и ключи")
        }
    }

    private fun startL2tpOverEsp(transport: EspTransport) {
        val ppp = PppSession(
            username, password,
            sendFrame = { payload -> l2tp?.sendData(payload) },
            onIpPacket = { packet -> listener.onIpPacket(packet) },
            onUp = { address, dns -> listener.onTunnelUp(address, dns) },
            onFailure = ::fail,
            log = log,
        )
        // Assigned before the L2TP session for the same reason as in connectPlain.
        this.ppp = ppp

        val l2tp = L2tpSession(
            sendPayload = { payload -> transport.sendUdp(payload) },
            onPppFrame = { frame -> this.ppp?.onFrame(frame) },
            onSessionFailed = ::fail,
            log = log,
        )
        this.l2tp = l2tp

        log("L2TP: установка туннеля")
        l2tp.establish()
        log("PPP: старт согласования")
        ppp.start()
        startTick()
    }

    /**
     * Открывает UDP-сокет, защищает его от VPN-маршрута и биндит на [port]. Если
     * порт занят, берём эфемерный; для UDP/4500 это ошибка.
     */
    private fun openSocket(port: Int): DatagramSocket {
        // Created unbound so protect and reuseAddress take effect before bind.
        val socket = DatagramSocket(null as SocketAddress?)
        if (!protect(socket)) {
            socket.close()
            throw IkeException("Не удалось защитить UDP-сокет от VPN-маршрута")
        }
        socket.reuseAddress = true
        try {
            socket.bind(InetSocketAddress(port))
        } catch (e: Exception) {
            socket.close()
            // For 4500 a busy port is fatal; any other port retries on an ephemeral one, and a
            // bind failure there propagates.
            when (port) {
                PORT_NAT_T -> throw IkeException(
                    "UDP-порт $PORT_NAT_T занят другим приложением",
                )
                else -> {
                    val fallback = DatagramSocket(null as SocketAddress?)
                    if (!protect(fallback)) {
                        fallback.close()
                        throw IkeException("Не удалось защитить UDP-сокет от VPN-маршрута")
                    }
                    fallback.reuseAddress = true
                    fallback.bind(InetSocketAddress(0))
                    return fallback
                }
            }
        }
        return socket
    }

    /**
     * Each close is wrapped in runCatching so one error does not skip the rest; nulling the fields
     * makes the reader, tick thread and sendIpPacket see no session.
     */
    private fun closeSockets() {
        runCatching { esp?.stop() }
        runCatching { l2tp?.close() }
        esp = null
        l2tp = null
        ppp = null
        runCatching { ikeSocket?.close() }
        runCatching { natSocket?.close() }
        runCatching { plainSocket?.close() }
        ikeSocket = null
        natSocket = null
        plainSocket = null
        plainReader?.interrupt()
        plainReader = null
        // The interrupt wakes the tick thread from its sleep so it exits.
        tickThread?.interrupt()
        tickThread = null
    }

    private fun startTick() {
        tickThread = Thread({
            while (!stopped.get() && !failed.get()) {
                val now = System.currentTimeMillis()
                // Когда PPP поднят, коалесцируем keepalive в слоты ~1.5с.
                val coalesce = if (ppp?.isUp == true) KEEPALIVE_COALESCE_MS else 0L
                val keepaliveNow = now + coalesce
                // Ближайший дедлайн всех таймеров: от него считаем остаток сна.
                var nextDue = now + MAX_IDLE_MS
                runCatching { ppp?.tick(keepaliveNow)?.let { nextDue = minOf(nextDue, it) } }
                runCatching { l2tp?.pollControl() }
                runCatching { l2tp?.keepalive(keepaliveNow)?.let { nextDue = minOf(nextDue, it) } }
                // ESP-keepalive для NAT.
                runCatching { esp?.keepaliveDue(keepaliveNow)?.let { nextDue = minOf(nextDue, it) } }
                // E.g. a deadline 20 ms ahead or already past sleeps 50 ms; with no earlier
                // deadline the thread sleeps 30000 ms.
                val sleep = (nextDue - System.currentTimeMillis()).coerceIn(MIN_SLEEP_MS, MAX_IDLE_MS)
                try {
                    Thread.sleep(sleep)
                } catch (e: InterruptedException) {
                    // Interrupted by closeSockets during teardown.
                    return@Thread
                }
            }
        }, "l2tp-tick").apply { isDaemon = true; start() }
    }

    /**
     * ESP delivers decrypted L2TP datagrams here; after teardown l2tp is null and they are
     * dropped.
     */
    private fun handleL2tpPayload(payload: ByteArray) {
        l2tp?.onPacket(payload)
    }

    private fun fail(reason: String) {
        // Only the first failure is logged and reported; stop tears everything down before the
        // listener is told.
        if (!failed.compareAndSet(false, true)) return
        log(reason)
        stop()
        listener.onFailure(reason)
    }

    /**
     * Человекочитаемая подпись стадии по тексту ошибки из IKE/ESP/L2TP/PPP — чтобы
     * на экране было сразу видно, где застряли.
     */
    private fun stageOf(message: String): String {
        // "IKE auth" must be tested before "IKE". E.g. "IKE auth: bad PSK" becomes "Фаза 1 (PSK):
        // bad PSK", "PPP" without a colon becomes "PPP", and text with no known prefix is returned
        // unchanged.
        val stage = when {
            message.startsWith("IKE auth") -> "Фаза 1 (PSK)"
            message.startsWith("IKE") -> "Фаза 1 (IKE)"
            message.startsWith("IPsec") -> "Фаза 2 (IPsec)"
            message.startsWith("ESP") -> "ESP"
            message.startsWith("L2TP") -> "L2TP"
            message.startsWith("PPP") -> "PPP"
            else -> return message
        }
        // Detail is the text after the first colon.
        val detail = message.substringAfter(':', "").trim()
        return if (detail.isNotEmpty()) "$stage: $detail" else stage
    }

    companion object {
        private const val PORT_IKE = 500
        private const val PORT_NAT_T = 4500
        private const val PORT_L2TP = 1701
        private const val KEEPALIVE_COALESCE_MS = 1500L
        private const val MAX_IDLE_MS = 30_000L
        private const val MIN_SLEEP_MS = 50L
    }
}
