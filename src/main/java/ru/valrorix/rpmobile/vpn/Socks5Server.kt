/*
 * Runs a SOCKS5 proxy on plain Java sockets, serving TCP CONNECT and UDP ASSOCIATE, with optional
 * username/password login. start binds the listening socket, builds a bounded worker pool and
 * launches an accept thread. That thread records each accepted socket in sockets and hands it to
 * serve, which reads handshake, authentication and request under a timeout, then relays through
 * connect or udpAssociate. The accept thread, the workers and the caller of stop all share active
 * and sockets. stop closes the listener and every tracked socket, kills the pool and resets the
 * count; start may be called again only after stop.
 */
package ru.valrorix.rpmobile.vpn

import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * SOCKS5-шлюз: команды CONNECT и UDP ASSOCIATE, при заданных логине/пароле — аутентификация
 * по имени и паролю. Число активных клиентов сообщается через [onClientsChanged].
 */
class Socks5Server(
    private val username: String,
    private val password: String,
    private val onClientsChanged: (Int) -> Unit = {},
) {
    // Non-null from a successful bind until stop, so start's check rejects a second start while
    // running.
    private var server: ServerSocket? = null
    private var pool: ThreadPoolExecutor? = null
    private var acceptThread: Thread? = null
    // Number of sessions currently inside serve; workers change it, and stop forces it to 0.
    private val active = AtomicInteger(0)
    // Client sockets accepted but not yet finished, so stop can close both those still waiting for
    // a worker and those relaying; concurrent because the accept thread adds, workers remove and
    // stop iterates.
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()

    // False both before start and after stop, because a null server makes the comparison null ==
    // false.
    val isRunning: Boolean get() = server?.isClosed == false
    // Reports the port actually bound, which matters after start(0) picks an ephemeral one; 0 when
    // not running.
    val port: Int get() = server?.localPort ?: 0

    fun start(port: Int = DEFAULT_PORT) {
        check(server == null) { "Шлюз уже запущен" }
        val socket = ServerSocket()
        // SO_REUSEADDR: чтобы быстрый рестарт не упирался в TIME_WAIT.
        socket.reuseAddress = true
        // Слушаем на всех адресах (wildcard) указанного порта.
        try {
            // The backlog is 50 pending connections; port 0 asks the OS for a free port.
            socket.bind(InetSocketAddress(port), 50)
        } catch (e: Exception) {
            // Closing on bind failure releases the socket, and server stays null so start can be
            // retried.
            socket.close()
            throw e
        }
        server = socket
        // Кэшируемый пул: до MAX_CLIENTS потоков, без очереди — сверх лимита задача отклоняется
        // сразу; простаивающие потоки распускаются через 60 секунд.
        val workers =
            ThreadPoolExecutor(
                0,
                MAX_CLIENTS,
                60L,
                TimeUnit.SECONDS,
                SynchronousQueue(),
                ThreadFactory { runnable ->
                    Thread(runnable, "socks5-client").apply { isDaemon = true }
                },
            )
        pool = workers

        val accept =
            Thread(
                {
                    // The loop ends once stop closes the listener, because the blocked accept then
                    // throws.
                    while (!socket.isClosed) {
                        val client =
                            try {
                                socket.accept()
                            } catch (_: Exception) {
                                return@Thread // шлюз остановлен
                            }
                        // Registered before submission so that stop can close a socket the pool
                        // has not yet started serving.
                        sockets.add(client)
                        try {
                            // With a SynchronousQueue, execute succeeds only if a thread is idle
                            // or fewer than MAX_CLIENTS exist, so the 129th concurrent client is
                            // rejected; execute after shutdownNow is rejected the same way.
                            pool?.execute { serve(client) }
                        } catch (_: RejectedExecutionException) {
                            // Пул заполнен (MAX_CLIENTS) — лишнее подключение закрываем.
                            sockets.remove(client)
                            runCatching { client.close() }
                        }
                    }
                },
                "socks5-accept",
            ).apply { isDaemon = true }
        accept.start()
        acceptThread = accept
    }

    fun stop() {
        // Closing the listener unblocks accept and ends the accept thread.
        runCatching { server?.close() }
        server = null
        acceptThread = null
        // Рвём и принятые, но ещё не обслуженные (в пуле), и установленные соединения.
        sockets.forEach { runCatching { it.close() } }
        sockets.clear()
        pool?.shutdownNow()
        pool = null
        active.set(0)
        // Called even when the server was not running, so stop can be repeated.
        onClientsChanged(0)
    }

    // ── Сессия клиента ───────────────────────────────────────────────────────

    private fun serve(client: Socket) {
        val count = active.incrementAndGet()
        // The callback runs on the worker thread, so listeners receive it off the caller's thread.
        onClientsChanged(count)
        try {
            client.tcpNoDelay = true
            // Буферизуем ввод: рукопожатие и запрос читаются по байту.
            val input = client.getInputStream().buffered()
            val output = client.getOutputStream()

            // Таймаут только на рукопожатие/запрос: зависший клиент не должен держать воркер
            // вечно. Перед ретрансляцией таймаут снимаем.
            client.soTimeout = HANDSHAKE_TIMEOUT_MS
            // Each stage returns false or null on a protocol mismatch or EOF, and the finally
            // block then closes the client.
            if (!handshake(input, output)) return
            if (!authenticate(input, output)) return
            val request = readRequest(input, output) ?: return
            // A timeout of 0 means no timeout, so idle but open relays are not cut after 15
            // seconds.
            client.soTimeout = 0

            // Any other command, including BIND (2), gets reply 0x07 and the session closes.
            when (request.command) {
                CMD_CONNECT -> connect(client, input, output, request)
                CMD_UDP_ASSOCIATE -> udpAssociate(client, input, output)
                else -> writeReply(output, REP_COMMAND_NOT_SUPPORTED)
            }
        } catch (_: Exception) {
            // Сетевые обрывы/таймауты — штатный конец сессии, не ошибка шлюза.
        } finally {
            sockets.remove(client)
            runCatching { client.close() }
            // stop() has already reset the count to 0, so sessions it cut do not take it below 0.
            val left = active.updateAndGet { maxOf(0, it - 1) }
            onClientsChanged(left)
        }
    }

    // Reads VER, NMETHODS and the method list, then answers with the single method this server
    // requires. For example, with credentials set, a client offering 05 02 00 02 gets 05 02 and
    // the call returns true; a client offering only 00 gets 05 FF and the call returns false.
    private fun handshake(
        input: InputStream,
        output: OutputStream,
    ): Boolean {
        if (input.read() != SOCKS_VERSION) return false // не SOCKS5 — не наш клиент.
        val methodCount = input.read()
        // -1 means EOF, and 0 means no methods, so nothing could be chosen.
        if (methodCount <= 0) return false
        val methods = ByteArray(methodCount)
        if (!input.readFully(methods)) return false
        val required = if (needsAuth()) METHOD_USER_PASSWORD else METHOD_NO_AUTH
        // The mask is needed because Byte is signed: without it, method 0xFF would compare as -1.
        val supported = methods.any { (it.toInt() and 0xFF) == required }
        output.write(byteArrayOf(SOCKS_VERSION.toByte(), (if (supported) required else METHOD_NONE).toByte()))
        output.flush()
        return supported
    }

    // Username/password subnegotiation: VER=1, then two length-prefixed strings; the reply status
    // is 0 for a match and 1 otherwise, and a mismatch ends the session.
    private fun authenticate(
        input: InputStream,
        output: OutputStream,
    ): Boolean {
        if (!needsAuth()) return true // метод 0x00: пароль не нужен.
        if (input.read() != AUTH_VERSION) return false
        val user = readString(input) ?: return false
        val pass = readString(input) ?: return false
        val ok = user == username && pass == password
        output.write(byteArrayOf(AUTH_VERSION.toByte(), (if (ok) 0x00 else 0x01).toByte()))
        output.flush()
        return ok
    }

    // Parses VER CMD RSV ATYP DST.ADDR DST.PORT. On EOF or a wrong version it returns null
    // silently; for an unknown ATYP or an unresolvable domain it first sends an error reply.
    // Domain names are resolved here, so DNS lookups happen on this host.
    private fun readRequest(
        input: InputStream,
        output: OutputStream,
    ): Request? {
        if (input.read() != SOCKS_VERSION) return null
        val command = input.read()
        if (command < 0) return null
        input.read() // RSV — зарезервировано, игнорируем.
        val address: InetAddress =
            when (input.read()) {
                ATYP_IPV4 -> {
                    val a = ByteArray(4).also { if (!input.readFully(it)) return null }
                    InetAddress.getByAddress(a)
                }
                ATYP_IPV6 -> {
                    val a = ByteArray(16).also { if (!input.readFully(it)) return null }
                    InetAddress.getByAddress(a)
                }
                ATYP_DOMAIN -> {
                    val len = input.read()
                    // A zero-length domain is rejected without a reply.
                    if (len <= 0) return null
                    val host = ByteArray(len).also { if (!input.readFully(it)) return null }
                    try {
                        InetAddress.getByName(String(host))
                    } catch (_: Exception) {
                        writeReply(output, REP_HOST_UNREACHABLE)
                        return null
                    }
                }
                else -> {
                    writeReply(output, REP_ATYP_NOT_SUPPORTED)
                    return null
                }
            }
        val hi = input.read()
        val lo = input.read()
        if (hi < 0 || lo < 0) return null
        // The port is big-endian: hi 0x01, lo 0xBB gives 443.
        return Request(command, address, (hi shl 8) or lo)
    }

    private fun connect(
        client: Socket,
        input: InputStream,
        output: OutputStream,
        request: Request,
    ) {
        val target = Socket()
        try {
            try {
                target.tcpNoDelay = true
                // A timeout maps to reply 0x06; every other connect failure, such as refused or
                // unreachable, maps to 0x05.
                target.connect(InetSocketAddress(request.address, request.port), CONNECT_TIMEOUT_MS)
                // Успех: в BND.ADDR/PORT отдаём локальный адрес и порт соединения с целью.
                writeReply(output, REP_SUCCESS, target.localAddress, target.localPort)
            } catch (e: SocketTimeoutException) {
                writeReply(output, REP_TTL_EXPIRED)
                return
            } catch (e: Exception) {
                writeReply(output, REP_CONNECTION_REFUSED)
                return
            }

            // Две однонаправленные трубы: клиент → цель в отдельном потоке, цель → клиент здесь.
            val upstream =
                Thread(
                    {
                        // Copies until the client sends EOF, then half-closes toward the target so
                        // it sees end of input while responses can still flow back.
                        runCatching { copy(input, target.getOutputStream()) }
                        runCatching { target.shutdownOutput() }
                    },
                    "socks5-up",
                ).apply { isDaemon = true }
            upstream.start()
            // Blocks on this worker until the target closes or the stream fails.
            runCatching { copy(target.getInputStream(), output) }
            // Ждём upstream недолго; сокет цели закрывается ниже.
            upstream.join(500)
        } catch (_: Exception) {
        } finally {
            // Closing the target makes further upstream writes fail; serve's finally then closes
            // the client, which ends the upstream read.
            runCatching { target.close() }
        }
    }

    /**
     * UDP ASSOCIATE (SOCKS5 команда 3): клиент просит канал для UDP-ретрансляции. Заводим UDP-сокет
     * на том же IP, что локальная сторона TCP-соединения, отдаём его адрес/порт в BND-полях ответа,
     * и TCP-соединение используем как **контрольное** — оно живёт, пока живёт ассоциация (его разрыв
     * рушит UDP). Дальше кадры: `RSV(2) FRAG ATYP DST.ADDR DST.PORT DATA`.
     */
    private fun udpAssociate(
        client: Socket,
        input: InputStream,
        output: OutputStream,
    ) {
        // An ephemeral port on the local IP the client reached, so the advertised BND address is
        // one the client can already route to.
        val udp = DatagramSocket(0, client.localAddress)
        try {
            writeReply(output, REP_SUCCESS, udp.localAddress, udp.localPort)

            // Контрольное TCP-соединение: пока клиент его держит, ассоциация жива. Читаем до конца —
            // разрыв/EOF закрывает udp, и цикл приёма завершается.
            val control =
                Thread(
                    {
                        // Bytes on the control channel are discarded; only EOF or an error
                        // matters, and closing udp makes the receive loop below throw and exit.
                        runCatching { while (input.read() >= 0) Unit }
                        runCatching { udp.close() }
                    },
                    "socks5-udp-control",
                ).apply { isDaemon = true }
            control.start()

            // One buffer is reused for every receive, so payloads are copied out before the next
            // receive overwrites it.
            val buffer = ByteArray(UDP_BUFFER)
            // Адрес клиента — отправитель первой датаграммы с IP его TCP-соединения: его пакеты уходят
            // к цели, остальные — к нему.
            var clientAddr: InetSocketAddress? = null
            while (true) {
                // A fresh packet each pass restores the full length, since receive shrinks length
                // to the datagram size.
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    udp.receive(packet)
                } catch (_: Exception) {
                    control.interrupt()
                    break // UDP-сокет закрыт.
                }
                val from = packet.socketAddress as? InetSocketAddress ?: continue
                // The first datagram from the TCP client's IP fixes the client endpoint; until
                // then no reply can be addressed, so earlier datagrams from other hosts are not
                // delivered.
                if (clientAddr == null && from.address == client.inetAddress) clientAddr = from
                when {
                    // Исходящий от клиента: парсим заголовок, уносим payload на цель.
                    from == clientAddr -> {
                        val data = packet.data
                        // Frame bytes 0–1 are RSV and byte 2 is FRAG; fragmented frames are
                        // dropped, and 10 bytes is the smallest header (IPv4).
                        if (packet.length < 10 || data[2] != 0.toByte()) continue // короткий кадр или FRAG≠0
                        val atyp = data[3].toInt() and 0xFF
                        val dst: InetAddress
                        val portOff: Int
                        val payOff: Int
                        when (atyp) {
                            ATYP_IPV4 -> if (packet.length < 10) continue else {
                                dst = InetAddress.getByAddress(data.copyOfRange(4, 8)); portOff = 8; payOff = 10
                            }
                            // Byte 4 holds the name length n, the name fills 5 until 5+n, the port
                            // follows, and the payload starts at 7+n; for n=11 the port is at
                            // 16–17 and the payload at 18.
                            ATYP_DOMAIN -> {
                                val n = data[4].toInt() and 0xFF
                                if (packet.length < 5 + n) continue
                                val host = String(data, 5, n)
                                // Resolution runs per datagram on this loop, so a slow lookup
                                // delays all traffic for the association.
                                dst = runCatching { InetAddress.getByName(host) }.getOrNull() ?: continue
                                portOff = 5 + n; payOff = 7 + n
                            }
                            ATYP_IPV6 -> if (packet.length < 22) continue else {
                                dst = InetAddress.getByAddress(data.copyOfRange(4, 20)); portOff = 20; payOff = 22
                            }
                            else -> continue
                        }
                        val dport = ((data[portOff].toInt() and 0xFF) shl 8) or (data[portOff + 1].toInt() and 0xFF)
                        // Frames with no payload are dropped.
                        if (packet.length <= payOff) continue
                        val payload = data.copyOfRange(payOff, packet.length)
                        // Sending from the same socket means the target's replies return here and
                        // take the else branch.
                        runCatching { udp.send(DatagramPacket(payload, payload.size, dst, dport)) }
                    }
                    // Ответ от цели: упаковываем с заголовком (адрес отправителя) и шлём клиенту.
                    else -> {
                        // Each reply is prefixed with its sender's address, so the client can tell
                        // which target answered.
                        val header = udpHeader(packet.address, packet.port)
                        val frame = ByteArray(header.size + packet.length)
                        header.copyInto(frame)
                        packet.data.copyInto(frame, header.size, 0, packet.length)
                        runCatching { udp.send(DatagramPacket(frame, frame.size, clientAddr)) }
                    }
                }
            }
        } catch (_: Exception) {
            // Сетевые обрывы — штатный конец, как и в TCP relay.
        } finally {
            runCatching { udp.close() }
        }
    }

    /** Заголовок UDP-кадра для адреса цели, к которому принадлежит ответ: `00 00 00 ATYP ADDR PORT`. */
    private fun udpHeader(
        addr: java.net.InetAddress,
        port: Int,
    ): ByteArray {
        val raw = addr.address // 4 байта для IPv4, 16 для IPv6 — ровно под ATYP.
        val out = ByteArray(4 + raw.size + 2)
        out[0] = 0x00
        out[1] = 0x00
        out[2] = 0x00 // FRAG: без фрагментации.
        out[3] = (if (raw.size == 4) ATYP_IPV4 else ATYP_IPV6).toByte()
        raw.copyInto(out, 4)
        val portOff = 4 + raw.size
        out[portOff] = ((port shr 8) and 0xFF).toByte()
        out[portOff + 1] = (port and 0xFF).toByte()
        return out
    }

    // ── Ответ и перекачка ────────────────────────────────────────────────────

    private fun writeReply(
        output: OutputStream,
        code: Int,
        bound: java.net.InetAddress? = null,
        boundPort: Int = 0,
    ) {
        val raw = bound?.address ?: byteArrayOf(0, 0, 0, 0)
        val out = ByteArray(4 + raw.size + 2)
        out[0] = SOCKS_VERSION.toByte()
        out[1] = code.toByte()
        out[2] = 0x00 // RSV
        out[3] = (if (raw.size == 4) ATYP_IPV4 else ATYP_IPV6).toByte()
        raw.copyInto(out, 4)
        val portOff = 4 + raw.size
        out[portOff] = ((boundPort shr 8) and 0xFF).toByte()
        out[portOff + 1] = (boundPort and 0xFF).toByte()
        runCatching {
            output.write(out)
            output.flush()
        }
    }

    private fun copy(
        from: InputStream,
        to: OutputStream,
    ) {
        // Flushes after every chunk so interactive traffic is not held back; returns on EOF and
        // throws on I/O errors, which callers wrap in runCatching.
        val buffer = ByteArray(COPY_BUFFER)
        while (true) {
            val n = from.read(buffer)
            if (n < 0) return
            to.write(buffer, 0, n)
            to.flush()
        }
    }

    private fun readString(input: InputStream): String? {
        val len = input.read()
        if (len < 0) return null
        // A zero length is valid and yields an empty string; Kotlin's String(ByteArray) decodes as
        // UTF-8.
        val buf = ByteArray(len)
        if (!input.readFully(buf)) return null
        return String(buf)
    }

    private fun InputStream.readFully(dst: ByteArray): Boolean {
        var off = 0
        // Loops because read may return fewer bytes than asked; returns false if EOF arrives
        // before the array is full.
        while (off < dst.size) {
            val n = read(dst, off, dst.size - off)
            if (n < 0) return false
            off += n
        }
        return true
    }

    // Login is required when either value is set, so an empty username with password "x" still
    // demands method 0x02.
    private fun needsAuth(): Boolean = username.isNotEmpty() || password.isNotEmpty()

    private data class Request(
        val command: Int,
        val address: InetAddress,
        val port: Int,
    )

    companion object {
        private const val SOCKS_VERSION = 5
        private const val AUTH_VERSION = 1

        private const val METHOD_NO_AUTH = 0x00
        private const val METHOD_USER_PASSWORD = 0x02
        private const val METHOD_NONE = 0xFF

        private const val CMD_CONNECT = 1
        private const val CMD_UDP_ASSOCIATE = 3

        private const val ATYP_IPV4 = 1
        private const val ATYP_DOMAIN = 3
        private const val ATYP_IPV6 = 4

        private const val REP_SUCCESS = 0x00
        private const val REP_HOST_UNREACHABLE = 0x04
        private const val REP_CONNECTION_REFUSED = 0x05
        private const val REP_TTL_EXPIRED = 0x06
        private const val REP_COMMAND_NOT_SUPPORTED = 0x07
        private const val REP_ATYP_NOT_SUPPORTED = 0x08

        const val DEFAULT_PORT = 1080
        // Caps pool threads only; each CONNECT or UDP session also starts one extra daemon thread
        // outside the pool.
        private const val MAX_CLIENTS = 128
        private const val HANDSHAKE_TIMEOUT_MS = 15_000
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val COPY_BUFFER = 16 * 1024
        // 64 KiB covers the largest UDP datagram, so receive never truncates one.
        private const val UDP_BUFFER = 64 * 1024 // предел UDP-датаграммы
    }
}
