/*
 * Runs an SSTP tunnel client. A background thread opens a protected TCP socket, wraps it in TLS,
 * upgrades over HTTP and exchanges the connect request and ACK. It then hands PPP framing to a
 * PppSession and loops reading packets. Received bytes collect in inbox and are cut into SSTP
 * packets by their 12-bit length field; control packets drive echo replies and teardown, and data
 * packets feed PPP. The stopped and failed flags make stop() and fail() act once each, fail()
 * reports to the listener before calling stop(), and a separate tick thread runs PPP timers until
 * either flag is set.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * SSTP-клиент поверх сокета, защищённого через `protect()`.
 *
 * Последовательность:
 *  1. [start] запускает подключение в фоновом потоке.
 *  2. Открываем TLS на SSTP-порт (по умолчанию 443) и сохраняем сертификат сервера
 *     для crypto binding.
 *  3. HTTP-запрос `SSTP_DUPLEX_POST`.
 *  4. Отправляем CALL_CONNECT_REQUEST, читаем ACK — получаем nonce Crypto Binding.
 *  5. Запускаем [PppSession], PPP-кадры идут через SSTP Data-пакеты.
 *  6. По сигналу PPP шлём CALL_CONNECTED с crypto binding.
 *  7. На ECHO_REQUEST сервера отвечаем ECHO_RESPONSE.
 *
 * Сертификат проверяется через системное хранилище; если цепочка или имя не сходятся,
 * подключение продолжается только при совпадении SHA-256 с закреплённым отпечатком.
 * В режиме `insecure` проверка сертификата отключена.
 */
class SstpSession(
    private val host: String,
    private val port: Int = 443,
    private val username: String,
    private val password: String,
    private val protect: (Socket) -> Boolean,
    private val listener: TunnelListener,
    private val log: (String) -> Unit,
    private val trustedFingerprints: Set<String> = emptySet(),
    private val insecure: Boolean = false,
) : TunnelClient {

    /**
     * Set by runSession and cleared by stop(); writeRaw and readMore throw when it is null, so I/O
     * attempted after stop() raises an IOException.
     */
    @Volatile private var socket: SSLSocket? = null
    @Volatile private var connectThread: Thread? = null

    /**
     * compareAndSet on these two flags lets only the first stop() and the first fail() do their
     * work; every loop in the class checks them to know when to exit.
     */
    private val stopped = java.util.concurrent.atomic.AtomicBoolean(false)
    private val failed = java.util.concurrent.atomic.AtomicBoolean(false)
    /**
     * Set only after CALL_CONNECTED has been written; stop() reads it to decide whether a
     * CALL_DISCONNECT is worth sending.
     */
    private var callConnectedSent = false
    private val writeLock = Any()
    /**
     * Scratch buffer for readMore, which is reached only from the connect thread (httpHandshake
     * and nextPacket), so it is not locked.
     */
    private val readBuffer = ByteArray(16 * 1024)

    @Volatile private var ppp: PppSession? = null
    @Volatile private var tickThread: Thread? = null

    /**
     * Returns at once; all network work runs on a daemon thread, so the caller is not blocked and
     * the thread does not keep the process alive.
     */
    override fun start() {
        val t = Thread({ runSession() }, "sstp-connect")
        t.isDaemon = true
        t.start()
        connectThread = t
    }

    override fun stop() {
        // Makes stop() idempotent; the stop() that fail() calls returns here if stop() already
        // ran.
        if (!stopped.compareAndSet(false, true)) return
        // A disconnect is announced only for an established call that has not failed; runCatching
        // covers a socket that is already broken.
        if (!failed.get() && callConnectedSent) runCatching { sendControl(MSG_CALL_DISCONNECT, emptyList()) }
        // Closing the socket unblocks a pending read on the connect thread, whose exception
        // runSession then ignores because stopped is already true.
        runCatching { socket?.close() }
        socket = null
        ppp = null
        tickThread?.interrupt()
        tickThread = null
        connectThread?.interrupt()
    }

    /**
     * Before PPP starts and after stop() clears ppp, outgoing packets are silently dropped.
     */
    override fun sendIpPacket(packet: ByteArray) {
        ppp?.sendIp(packet)
    }

    /**
     * DEFAULT_TUN_MTU applies until PPP exists and again after stop() clears it.
     */
    override val mtu: Int get() = ppp?.tunnelMtu ?: DEFAULT_TUN_MTU

    // ----- Lifecycle -----

    private fun runSession() {
        // The steps must run in this order: the HTTP upgrade needs the TLS socket, and the ACK
        // supplies the nonce and hash that sendCallConnected needs later.
        try {
            socket = openTls()
            httpHandshake()
            log("")
            sendCallConnectRequest()
            awaitAck()
            // stop() may run during the handshake, so PPP is started only if neither flag was set
            // meanwhile.
            if (!stopped.get() && !failed.get()) {
                startPpp()
                // Blocks for the life of the session and returns only once stopped or failed is
                // set.
                readLoop()
            }
        } catch (e: CertificateNameMismatch) {
            // Certificate errors carry a ServerCertificate so the listener receives
            // onCertificateFailure with the details needed for pinning; other errors go to
            // onFailure.
            if (!stopped.get() && !failed.get()) fail(e.message.orEmpty(), e.certificate)
        } catch (e: CertificateUntrusted) {
            if (!stopped.get() && !failed.get()) fail(e.message.orEmpty(), e.certificate)
        } catch (e: Exception) {
            // Exceptions caused by stop() closing the socket land here and are dropped by the flag
            // check.
            if (!stopped.get() && !failed.get()) fail("" + (e.message ?: "соединение прервано"))
        } finally {
            // Runs on every exit path, including a normal return from readLoop.
            runCatching { socket?.close() }
        }
    }

    /**
     * Built lazily, so the permissive context is created only when a fallback or insecure
     * connection actually needs it.
     */
    private val trustAllContext: SSLContext by lazy {
        // Принимает любую цепочку: доверие решается закреплённым отпечатком или флагом insecure.
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        // Null key managers mean no client certificate is offered.
        SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(tm), SecureRandom()) }
    }

    private fun openTls(): SSLSocket {
        // Только IPv4-адреса без loopback; пробуем по очереди до первого удачного.
        val candidates = InetAddress.getAllByName(host).filterIsInstance<Inet4Address>().filter { !it.isLoopbackAddress }
        // Every address may be filtered out (IPv6-only or loopback-only results), which is treated
        // as a connection error.
        if (candidates.isEmpty()) throw IOException("" + host)
        log("" + host + " (" + candidates.joinToString(", ") { it.hostAddress.orEmpty() } + "):" + port)

        var lastError: Exception? = null
        for (address in candidates) {
            var ssl: SSLSocket? = null
            try {
                // Insecure mode skips the fingerprint and host-name checks; the certificate is
                // still recorded because crypto binding needs it.
                if (insecure) {
                    ssl = connectTls(address, trustUntrustedServer = true)
                    certificateDer = peerCertificate(ssl).encoded
                    log("" + ssl.session.protocol + ", " + ssl.session.cipherSuite)
                    log("")
                    return ssl
                }

                // The handshake is tried first with the platform default context; only an
                // SSLHandshakeException triggers a second handshake that accepts any chain, and
                // that connection is kept only if its fingerprint is pinned.
                val strictTls = try {
                    connectTls(address, trustUntrustedServer = false)
                } catch (e: SSLHandshakeException) {
                    ssl = connectTls(address, trustUntrustedServer = true)
                    val certificate = describe(host, peerCertificate(ssl))
                    if (!isPinned(certificate)) {
                        runCatching { ssl.close() }
                        throw CertificateUntrusted(certificate, e.message.orEmpty())
                    }
                    certificateDer = peerCertificate(ssl).encoded
                    log("" + (e.message ?: "цепочка не доверена") + " — сертификат закреплён вручную, продолжаем")
                    ssl
                }
                // Assigned so that the catch block below closes this socket if a later check
                // throws.
                ssl = strictTls

                val serverCertificate = peerCertificate(strictTls)
                // The leaf certificate's DER encoding is what crypto binding later hashes, so it
                // is stored for every accepted connection.
                certificateDer = serverCertificate.encoded
                log("" + strictTls.session.protocol + ", " + strictTls.session.cipherSuite)
                val certInfo = describe(host, serverCertificate)
                // The name is compared against the certificate's DNS names here; a connection
                // accepted through pinning also passes, because isPinned is checked again.
                if (!matchesHost(serverCertificate, host)) {
                    if (!isPinned(certInfo)) throw CertificateNameMismatch(certInfo)
                    log("" + certInfo.dnsNames.joinToString(", ").ifEmpty { certInfo.subject } + " — доверен вручную, продолжаем")
                }
                return strictTls
            } catch (e: Exception) {
                lastError = e
                runCatching { ssl?.close() }
                log("" + address.hostAddress + "" + (e.message ?: "ошибка TLS"))
            }
        }
        throw (lastError ?: IOException("Не удалось подключиться к $host:$port"))
    }

    private fun connectTls(address: Inet4Address, trustUntrustedServer: Boolean): SSLSocket {
        val plain = Socket()
        // Сокет выводится из-под собственного VPN через protect().
        plain.bind(InetSocketAddress(0))
        // If protect() refuses, the socket is closed and the attempt fails instead of connecting
        // through the tunnel.
        if (!protect(plain)) {
            runCatching { plain.close() }
            throw IOException("")
        }
        // This read timeout covers the TLS handshake; readMore later replaces it on each call.
        plain.soTimeout = CONNECT_TIMEOUT_MS
        try {
            plain.connect(InetSocketAddress(address, port), CONNECT_TIMEOUT_MS)
            val context = if (trustUntrustedServer) trustAllContext else SSLContext.getDefault()
            // autoClose is true, so closing the SSLSocket also closes the plain socket beneath it.
            val ssl = context.socketFactory.createSocket(plain, host, port, true) as SSLSocket
            val params = ssl.sslParameters
            // If SNIHostName rejects the host string, the handshake proceeds without SNI.
            runCatching { javax.net.ssl.SNIHostName(host) }.getOrNull()?.let { params.serverNames = listOf(it) }
            ssl.sslParameters = params
            ssl.startHandshake()
            return ssl
        } catch (e: Exception) {
            // Closes the plain socket on connect or handshake failure so the descriptor does not
            // leak.
            runCatching { plain.close() }
            throw e
        }
    }

    private fun peerCertificate(ssl: SSLSocket): X509Certificate {
        // The first entry of the peer chain is the server's leaf certificate.
        return ssl.session.peerCertificates.firstOrNull() as? X509Certificate
            ?: throw IOException("сервер не предъявил TLS-сертификат")
    }

    private fun isPinned(certificate: ServerCertificate): Boolean {
        // The comparison ignores case; with an empty pin set nothing is ever pinned.
        return trustedFingerprints.any { it.equals(certificate.sha256, ignoreCase = true) }
    }

    /**
     * DER of the accepted server certificate, written by openTls and read by sendCallConnected.
     */
    private var certificateDer: ByteArray = ByteArray(0)

    /**
     * Bytes received but not yet consumed: readMore appends to the end, and httpHandshake and
     * takePacket trim from the front.
     */
    private var inbox: ByteArray = ByteArray(0)

    private fun httpHandshake() {
        // Content-Length: 18446744073709551615 (2^64-1).
        val request = "" + host +
            "\r\nContent-Length: 18446744073709551615\r\n\r\n"
        writeRaw(request.toByteArray(Charsets.US_ASCII))
        // Дожидаемся значения статуса. Если 200 — туннель готов, дальше идёт бинарь.
        val deadline = System.currentTimeMillis() + HTTP_TIMEOUT_MS
        // Reads until the blank line that ends the HTTP response headers, or until the 15 s
        // deadline passes.
        while (true) {
            val end = indexOfHeaderEnd()
            if (end >= 0) {
                val header = String(inbox.copyOfRange(0, end), Charsets.ISO_8859_1)
                // Skipping end + 4 drops the CRLFCRLF; any bytes after it are already SSTP data
                // and stay in inbox for takePacket.
                inbox = inbox.copyOfRange(end + 4, inbox.size)
                val statusLine = header.substringBefore("\r\n")
                // Any status line without " 200", such as "HTTP/1.1 403 Forbidden", aborts the
                // session with that line as the message.
                if (!statusLine.contains(" 200")) throw IOException("" + statusLine)
                log("" + statusLine)
                return
            }
            if (System.currentTimeMillis() >= deadline) throw IOException("сервер не ответил на SSTP_DUPLEX_POST")
            // Waiting in 500 ms slices lets the deadline be checked about twice a second.
            readMore(500)
        }
    }

    private fun indexOfHeaderEnd(): Int {
        val buf = inbox
        // When inbox holds fewer than 4 bytes the range is empty and -1 is returned; each call
        // rescans from offset 0.
        for (i in 0..buf.size - 4) {
            if (buf[i] == '\r'.code.toByte() && buf[i + 1] == '\n'.code.toByte() &&
                buf[i + 2] == '\r'.code.toByte() && buf[i + 3] == '\n'.code.toByte()
            ) return i
        }
        return -1
    }

    // ----- SSTP control packets -----

    private var nonce: ByteArray = ByteArray(0)
    private var hashProtocol: Int = SstpCrypto.HASH_SHA256

    private fun sendCallConnectRequest() {
        // Атрибут: reserved, id = 1, длина 6, значение 1.
        val attr = ByteArray(6).apply {
            this[1] = 1                          // attribute id
            writeU16(this, 2, 6)                  // attribute len
            writeU16(this, 4, 1)                  // value
        }
        sendControl(MSG_CALL_CONNECT_REQUEST, listOf(attr))
        log("SSTP: отправлен CALL_CONNECT_REQUEST")
    }

    /**
     * Only control packets are considered until the ACK arrives; data packets are logged and
     * dropped, and NAK or ABORT ends the attempt.
     */
    private fun awaitAck() {
        val deadline = System.currentTimeMillis() + ACK_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            // A null result means the 500 ms slice timed out, so the deadline is checked again.
            val packet = nextPacket(500) ?: continue
            if (!isControl(packet)) {
                log("")
                continue
            }
            val messageType = u16(packet, 4)
            when (messageType) {
                MSG_CALL_CONNECT_ACK -> {
                    parseAck(packet)
                    log("SSTP: соединение подтверждено, Crypto Binding ${SstpCrypto.hashName(hashProtocol)}")
                    return
                }
                MSG_CALL_CONNECT_NAK -> throw IOException("" + statusText(packet))
                MSG_CALL_ABORT -> throw IOException("" + statusText(packet))
                // Echo requests are answered even before the ACK so the server does not consider
                // the link dead.
                MSG_ECHO_REQUEST -> { sendControl(MSG_ECHO_RESPONSE, emptyList()); continue }
                else -> log("" + messageType + " до подтверждения — игнорируем")
            }
        }
        throw IOException("")
    }

    /** Control-пакет SSTP: 4 байта заголовка, тип сообщения, число атрибутов, атрибуты. */
    private fun parseAck(packet: ByteArray) {
        // offset 4..5 = тип сообщения; 6..7 = число атрибутов; с 8 — атрибуты.
        val numAttrs = u16(packet, 6)
        // Example: an attribute at offset 8 with length 40 has its hash byte at 15 and its nonce
        // at 16..47, and the next attribute starts at 48.
        var off = 8
        var ack = false
        repeat(numAttrs) {
            // return@repeat ends only the current pass; since off does not advance, the remaining
            // passes fail the same test, so parsing effectively stops at a truncated attribute.
            if (off + 4 > packet.size) return@repeat
            val attrType = packet[off + 1].toInt() and 0xFF
            // The length keeps only its low 12 bits; the top 4 bits of the field are masked off.
            val totalLen = u16(packet, off + 2) and 0x0FFF
            if (totalLen < 4 || off + totalLen > packet.size) return@repeat
            if (attrType == ATTR_CRYPTO_BINDING_REQ) {
                // Body: 3 reserved | 1 hashProtocol | 32 nonce = 36 байт.
                if (totalLen < 4 + 36) throw IOException("короткий Crypto Binding Request")
                val requestedHash = packet[off + 7].toInt() and 0xFF
                // The server's requested value goes through SstpCrypto.chooseHashProtocol, and the
                // result is used by sendCallConnected; if several binding attributes are present,
                // the last one wins.
                hashProtocol = SstpCrypto.chooseHashProtocol(requestedHash)
                nonce = packet.copyOfRange(off + 8, off + 40)
                ack = true
            }
            off += totalLen
        }
        if (!ack) throw IOException("сервер не запросил Crypto Binding")
    }

    /** Запускает PPP; по его сигналу отправляется CALL_CONNECTED. */
    private fun startPpp() {
        // Outgoing PPP frames lose their FF 03 prefix and go out as Data packets; IP packets and
        // tunnel-up events go to the listener; PPP errors go through fail(); the last callback
        // triggers CALL_CONNECTED.
        val session = PppSession(
            username,
            password,
            { frame -> sendData(stripHdlc(frame)) },
            { listener.onIpPacket(it) },
            { local, dns -> listener.onTunnelUp(local, dns) },
            { fail(it) },
            log,
            { sendCallConnected() },
        )
        // ppp is set before start() so sendIpPacket and the tick thread can reach the session as
        // soon as it runs.
        ppp = session
        log("")
        session.start()
        // Поток таймеров PPP: спим до срока следующего tick(), от 50 мс до 30 с.
        val t = Thread({
            while (!stopped.get() && !failed.get()) {
                val now = System.currentTimeMillis()
                // tick() returns the time of its next deadline; null or an exception falls back to
                // 30 s from now.
                val next = runCatching { ppp?.tick(now) }.getOrNull() ?: (now + IDLE_TICK_MS)
                // Example: a deadline 10 ms away sleeps 50 ms, one 2 minutes away sleeps 30 s, and
                // a deadline already passed also sleeps 50 ms.
                val sleep = (next - System.currentTimeMillis()).coerceIn(MIN_SLEEP_MS, IDLE_TICK_MS)
                // The interrupt sent by stop() ends this thread.
                try { Thread.sleep(sleep) } catch (_: InterruptedException) { return@Thread }
            }
        }, "")
        t.isDaemon = true
        t.start()
        tickThread = t
    }

    private fun sendCallConnected() {
        // The guard lets CALL_CONNECTED go out at most once even if PPP signals again.
        if (callConnectedSent) return
        val keys = ppp?.mppeKeyMaterial()
        if (keys == null) log("")
        val secret = keys?.hlak ?: ByteArray(32)
        // Combines the nonce and hash choice from parseAck with the certificate DER from openTls;
        // the result is written as is, with no header added here.
        val packet = SstpCrypto.buildCallConnected(nonce, hashProtocol, certificateDer, secret)
        writeRaw(packet)
        callConnectedSent = true
        log("SSTP: CALL_CONNECTED с Crypto Binding (${SstpCrypto.hashName(hashProtocol)}) отправлен")
    }

    private fun readLoop() {
        while (!stopped.get() && !failed.get()) {
            // A null result is a timeout with no full packet, so the loop only rechecks the flags.
            val packet = nextPacket(IDLE_TICK_MS.toInt()) ?: continue
            if (isControl(packet)) {
                handleControl(packet)
            } else {
                // Data-пакет: 4 байта заголовка, далее PPP-кадр.
                val payload = packet.copyOfRange(4, packet.size)
                // After stop() clears ppp, data packets are dropped.
                ppp?.onFrame(payload)
            }
        }
    }

    private fun handleControl(packet: ByteArray) {
        val messageType = u16(packet, 4)
        when (messageType) {
            // Replying to echo requests keeps the server from treating the link as dead.
            MSG_ECHO_REQUEST -> sendControl(MSG_ECHO_RESPONSE, emptyList())
            MSG_ECHO_RESPONSE -> { /* keep-alive */ }
            // The server's disconnect is acknowledged before fail(); the stop() that fail() calls
            // sends no CALL_DISCONNECT of its own because failed is already set.
            MSG_CALL_DISCONNECT -> { runCatching { sendControl(MSG_CALL_DISCONNECT_ACK, emptyList()) }; fail("" + statusText(packet)) }
            MSG_CALL_DISCONNECT_ACK -> fail("" + statusText(packet))
            MSG_CALL_CONNECT_NAK, MSG_CALL_ABORT -> fail("" + statusText(packet))
            else -> log("" + messageType)
        }
    }

    // ----- Wire helpers -----

    private fun sendData(frame: ByteArray) {
        // Frames produced after stop or failure are dropped rather than written.
        if (stopped.get() || failed.get()) return
        val out = ByteArray(4 + frame.size)
        out[0] = 0x10 // версия 1.0
        out[1] = 0
        // Example: a 1500-byte PPP frame gives a 1504-byte packet with length bytes 05 E0.
        writeU16(out, 2, out.size)
        frame.copyInto(out, 4)
        writeRaw(out)
    }

    private fun sendControl(messageType: Int, attrs: List<ByteArray>) {
        val attrsLen = attrs.sumOf { it.size }
        // Example: CALL_CONNECT_REQUEST with its single 6-byte attribute is 14 bytes and starts 10
        // 01 00 0E 00 01 00 01.
        val total = 8 + attrsLen
        val out = ByteArray(total)
        out[0] = 0x10 // версия 1.0
        out[1] = 0x01 // C=1
        writeU16(out, 2, total)
        writeU16(out, 4, messageType)
        writeU16(out, 6, attrs.size)
        var p = 8
        for (a in attrs) { a.copyInto(out, p); p += a.size }
        writeRaw(out)
    }

    private fun writeRaw(data: ByteArray) {
        val s = socket ?: throw IOException("")
        // The lock keeps packets whole when the connect thread, the tick thread and callers of
        // sendIpPacket write at the same time.
        synchronized(writeLock) {
            s.outputStream.write(data)
            s.outputStream.flush()
        }
    }

    /** Читает из сети в буфер. Возвращает число прочитанных байт или 0 по таймауту. */
    private fun readMore(timeoutMs: Int): Int {
        val s = socket ?: throw IOException("")
        // Each call sets its own timeout, replacing the 15 s handshake value.
        s.soTimeout = timeoutMs
        val read = try {
            s.inputStream.read(readBuffer)
        } catch (_: java.net.SocketTimeoutException) {
            // A timeout leaves inbox unchanged and returns 0 so callers can check their deadline.
            return 0
        }
        // read() returning -1 means end of stream, which is reported as an IOException.
        if (read < 0) throw IOException("сервер закрыл TLS-соединение")
        // copyOf(read) keeps only the bytes read this time, not stale data left in the scratch
        // buffer.
        inbox = concat(inbox, readBuffer.copyOf(read))
        return read
    }

    private fun nextPacket(timeoutMs: Int): ByteArray? {
        val deadline = System.currentTimeMillis() + timeoutMs
        // A packet already buffered is returned before any network read; the wait ends at the
        // deadline, on stop, or when readMore throws.
        while (!stopped.get()) {
            takePacket()?.let { return it }
            val remain = deadline - System.currentTimeMillis()
            if (remain <= 0) return null
            // Each read waits no longer than the time remaining, capped at 30 s.
            readMore(remain.coerceAtMost(IDLE_TICK_MS).toInt())
        }
        return null
    }

    private fun takePacket(): ByteArray? {
        val buf = inbox
        if (buf.size < 4) return null
        // The length is the low 12 bits of bytes 2..3; for example, 00 0E gives 14.
        val total = ((buf[2].toInt() and 0x0F) shl 8) or (buf[3].toInt() and 0xFF)
        // A length below 4 cannot cover the header itself, so the stream cannot be framed further
        // and the session is aborted.
        if (total < 4) throw IOException("" + total)
        // A partial packet stays in inbox until more bytes arrive.
        if (buf.size < total) return null
        val out = buf.copyOfRange(0, total)
        inbox = buf.copyOfRange(total, buf.size)
        return out
    }

    private fun statusText(packet: ByteArray): String {
        // Ищем атрибут Status Info среди атрибутов control-пакета.
        val numAttrs = u16(packet, 6)
        var off = 8
        repeat(numAttrs) {
            if (off + 4 > packet.size) return@repeat
            val attrType = packet[off + 1].toInt() and 0xFF
            val totalLen = u16(packet, off + 2) and 0x0FFF
            if (totalLen < 4 || off + totalLen > packet.size) return@repeat
            // A Status Info attribute needs at least 12 bytes; its status code is the big-endian
            // 32-bit value at offsets 8..11.
            if (attrType == ATTR_STATUS_INFO && totalLen >= 4 + 8) {
                val code = ((packet[off + 8].toInt() and 0xFF) shl 24) or
                    ((packet[off + 9].toInt() and 0xFF) shl 16) or
                    ((packet[off + 10].toInt() and 0xFF) shl 8) or
                    (packet[off + 11].toInt() and 0xFF)
                return " (" + statusName(code) + "" + code + ")"
            }
            off += totalLen
        }
        return ""
    }

    private fun statusName(code: Int): String = when (code) {
        0 -> "нет ошибки"
        1 -> ""
        2 -> "неизвестный атрибут"
        3 -> "неверная длина атрибута"
        4 -> "значение не поддерживается"
        5 -> "кадр не принят"
        6 -> "превышено число попыток"
        7 -> "неверный кадр"
        8 -> "таймаут согласования"
        9 -> "атрибут недопустим в этом сообщении"
        10 -> "обязательный атрибут отсутствует"
        else -> ""
    }

    private fun fail(message: String, certificate: ServerCertificate? = null) {
        // The first failure wins, and later calls are ignored. stop() then runs without sending
        // CALL_DISCONNECT, because failed is already set.
        if (!failed.compareAndSet(false, true)) return
        log(message)
        if (certificate != null) listener.onCertificateFailure(certificate, message)
        else listener.onFailure(message)
        stop()
    }

    /**
     * Both exceptions extend IOException and keep the ServerCertificate, so openTls's generic
     * catch can rethrow them with their type intact.
     */
    private class CertificateNameMismatch(val certificate: ServerCertificate) : IOException(
        "Сертификат сервера выписан на ${certificate.dnsNames.joinToString(", ").ifEmpty { certificate.subject }}" + "" + "${certificate.host}. Доверьте сертификат в разделе «Сертификаты» и повторите подключение.",
    )

    private class CertificateUntrusted(val certificate: ServerCertificate, reason: String) : IOException(
        "Не удалось проверить цепочку сертификата сервера ($reason). Сертификат выписан на ${certificate.dnsNames.joinToString(", ").ifEmpty { certificate.subject }}. Сверьте SHA-256 ниже и нажмите «Доверять сертификату», затем повторите подключение.",
    )

    private fun describe(host: String, certificate: X509Certificate): ServerCertificate {
        /**
         * The SHA-256 is taken over the certificate's DER encoding and joined into one string,
         * which isPinned compares against the pinned set.
         */
        val sha256 = java.security.MessageDigest.getInstance("SHA-256")
            .digest(certificate.encoded)
            .joinToString("") { "".format(it) }
        return ServerCertificate(
            host = host.trim().lowercase(),
            subject = certificate.subjectX500Principal.name,
            issuer = certificate.issuerX500Principal.name,
            dnsNames = dnsNames(certificate),
            notAfter = certificate.notAfter.time,
            sha256 = sha256,
        )
    }

    private fun dnsNames(certificate: X509Certificate): List<String> {
        // Subject alternative names are [type, value] lists, and type 2 is dNSName; a certificate
        // without this extension yields an empty list.
        return certificate.subjectAlternativeNames
            .orEmpty()
            .mapNotNull { entry -> entry.takeIf { it.size >= 2 && it[0] == 2 }?.get(1) as? String }
    }

    private fun matchesHost(certificate: X509Certificate, host: String): Boolean {
        // Only DNS subject alternative names are consulted, never the subject CN.
        val target = host.lowercase()
        if (target.isEmpty()) return false
        return dnsNames(certificate).any { raw ->
            val name = raw.lowercase()
            when {
                name == target -> true
                // Example: "*.example.com" matches "vpn.example.com" but not "example.com", which
                // is exactly the suffix, and not "a.b.example.com", whose prefix contains a dot.
                name.startsWith("*.") -> {
                    val suffix = name.substring(1)
                    target.endsWith(suffix) && target != suffix && target.dropLast(suffix.length).none { it == '.' }
                }
                else -> false
            }
        }
    }

    /** Снимает префикс FF 03 с PPP-кадра, если он есть. */
    private fun stripHdlc(frame: ByteArray): ByteArray {
        // A frame without the prefix is returned as the same array, not copied.
        if (frame.size >= 2 && frame[0] == 0xFF.toByte() && frame[1] == 0x03.toByte()) {
            return frame.copyOfRange(2, frame.size)
        }
        return frame
    }

    /**
     * The C bit is the lowest bit of byte 1: sendControl sets it and sendData leaves it clear.
     */
    private fun isControl(packet: ByteArray): Boolean = (packet[1].toInt() and 0x01) != 0

    private fun u16(data: ByteArray, off: Int): Int {
        // Data too short yields 0, so a truncated packet reads as type 0 with no attributes rather
        // than throwing.
        if (data.size < off + 2) return 0
        return ((data[off].toInt() and 0xFF) shl 8) or (data[off + 1].toInt() and 0xFF)
    }

    private fun writeU16(data: ByteArray, off: Int, value: Int) {
        // Only the low 16 bits of value are written.
        data[off] = ((value shr 8) and 0xFF).toByte()
        data[off + 1] = (value and 0xFF).toByte()
    }

    companion object {
        private const val CONNECT_TIMEOUT_MS = 15_000
        private const val HTTP_TIMEOUT_MS = 15_000
        private const val ACK_TIMEOUT_MS = 15_000
        /**
         * Caps both the wait for each read slice and the tick thread's sleep.
         */
        private const val IDLE_TICK_MS = 30_000L
        private const val MIN_SLEEP_MS = 50L
        private const val SSTP_GUID = ""

        // Типы control-сообщений.
        private const val MSG_CALL_CONNECT_REQUEST = 1
        private const val MSG_CALL_CONNECT_ACK = 2
        private const val MSG_CALL_CONNECT_NAK = 3
        private const val MSG_CALL_ABORT = 5
        private const val MSG_CALL_DISCONNECT = 6
        private const val MSG_CALL_DISCONNECT_ACK = 7
        private const val MSG_ECHO_REQUEST = 8
        private const val MSG_ECHO_RESPONSE = 9

        private const val ATTR_STATUS_INFO = 2
        private const val ATTR_CRYPTO_BINDING_REQ = 4
    }
}
