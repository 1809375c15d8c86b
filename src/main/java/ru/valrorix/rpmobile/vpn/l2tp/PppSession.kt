/*
 * Runs the client side of a PPP link carried inside an L2TP tunnel. Incoming frames enter onFrame,
 * which strips the PPP header and sends each one by protocol number to the LCP, CHAP, PAP or IPCP
 * handlers. Outgoing packets go through sendControl and pppFrame to sendFrame. The link moves
 * through fixed phases: first LCP is acked in both directions, then maybeStartUpper picks the
 * authentication, and after success startIpcp runs. Once both IPCP acks arrive with a nonzero
 * local address, checkUp marks the link up and calls onUp. The caller must call tick again no
 * later than the time it returns, because tick alone drives retransmits, the 20 s authentication
 * deadline and echo requests.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import java.net.Inet4Address
import java.net.InetAddress

/**
 * Клиентская PPP-сессия поверх L2TP-тоннеля: LCP, аутентификация
 * PAP / CHAP-MD5 / MS-CHAPv2, IPCP и повторная отправка запросов по [tick].
 */
internal class PppSession(
    private val username: String,
    private val password: String,
    private val sendFrame: (ByteArray) -> Unit,
    private val onIpPacket: (ByteArray) -> Unit,
    private val onUp: (Inet4Address, List<Inet4Address>) -> Unit,
    private val onFailure: (String) -> Unit,
    private val log: (String) -> Unit,
    private val onAuthenticated: (() -> Unit)? = null,
) {
    /**
     * Set from the peer's Authentication-Protocol option in its LCP Configure-Request; NONE means
     * the peer asked for none, so IPCP starts as soon as LCP opens.
     */
    private enum class AuthType {
        NONE,
        CHAP_MSCHAPV2,
        CHAP_MD5,
        PAP,
    }

    /**
     * These are independent 8-bit identifier counters. authId is also advanced by nextId for PAP
     * requests, Protocol-Reject and Echo-Request, and a CHAP Challenge overwrites it with the
     * challenge's id.
     */
    private var lcpId = 0
    private var authId = 0
    private var ipcpId = 0

    /**
     * mru is the value we request: it starts at 1400 and a Nak can only move it within 576..1400.
     * peerMru comes from the peer's request, clamped to 576..1500.
     */
    private var mru = DEFAULT_MRU
    private var peerMru = MAX_MRU

    private var authType = AuthType.NONE

    /**
     * LCP counts as open only when both flags are true. ourLcpAcked is set by a Configure-Ack to
     * our request, and peerLcpAcked is set when we ack the peer's request without rejecting
     * anything.
     */
    private var ourLcpAcked = false
    private var peerLcpAcked = false
    private var ipcpStarted = false
    /**
     * The attempt counters count timeouts: an 11th timeout fails the session, and a reply resets
     * the count. The restart counters count Nak/Reject rounds and are never reset, so a 7th round
     * fails.
     */
    private var lcpAttempts = 0
    private var ipcpAttempts = 0
    private var lcpRestarts = 0
    private var ipcpRestarts = 0

    /**
     * All three are epoch ms. An authDeadline of 0 means no authentication timer is running.
     */
    private var lcpSentAt = 0L
    private var ipcpSentAt = 0L
    private var authDeadline = 0L

    private var ourIpcpAcked = false
    private var peerIpcpAcked = false
    private var up = false
    private var failed = false
    /**
     * lastEchoSent starts at 0, so the first tick after the link comes up sends an Echo-Request at
     * once (0 + 20000 is far below any current epoch time).
     */
    private var lastEchoSent = 0L
    private var lastEchoReply = 0L
    /**
     * Filled only on the MS-CHAPv2 path of a CHAP Challenge; expectedAuthResponse is later
     * compared against the server's Success message.
     */
    private var mppeKeys: MsChapV2.KeyMaterial? = null
    private var expectedAuthResponse: String? = null

    /**
     * Sent in the Magic-Number option and as the echo payload. includeMagic turns false once the
     * peer rejects option 5.
     */
    private var magic = secureRandom.nextInt()
    private var includeMagic = true
    /**
     * The DNS flags are cleared by an IPCP Configure-Reject. The addresses stay null until a Nak
     * or Ack supplies them, and until then they are requested as 0.0.0.0.
     */
    private var includeDns1 = true
    private var includeDns2 = true
    private var localIp: ByteArray? = null
    private var dns1: ByteArray? = null
    private var dns2: ByteArray? = null
    /**
     * Protocols already answered with Protocol-Reject; add returns false for a repeat, so each
     * protocol is rejected at most once.
     */
    private val rejectedProtocols = mutableSetOf<Int>()

    /**
     * Null unless an MS-CHAPv2 Challenge has been answered.
     */
    fun mppeKeyMaterial(): MsChapV2.KeyMaterial? = mppeKeys

    /** Наименьший из согласованных в LCP MRU, но не больше [MAX_TUN_MTU]. */
    val tunnelMtu: Int
        get() = minOf(mru, peerMru, MAX_TUN_MTU)

    /**
     * Becomes true only inside checkUp and never goes back to false; failure is tracked
     * separately.
     */
    val isUp: Boolean get() = up

    /**
     * Sends the first LCP Configure-Request with lcpId 0 and stamps lcpSentAt, so tick waits 3 s
     * before retransmitting it.
     */
    fun start() {
        lcpSentAt = System.currentTimeMillis()
        sendLcp(1, lcpId, lcpOptions())
    }

    /**
     * IPv4 frames that arrive before the link is up are dropped silently, and CCP is only logged.
     * Every other unknown protocol goes to rejectProtocol.
     */
    fun onFrame(frame: ByteArray) {
        if (failed) return
        val (protocol, payload) = parseFrame(frame) ?: return
        when (protocol) {
            0xc021 -> onLcp(payload) // LCP
            0xc223 -> onChap(payload) // CHAP
            0xc023 -> onPap(payload) // PAP
            0x8021 -> onIpcp(payload) // IPCP
            0xc029 -> log("PPP: сервер запросил сжатие (CCP) — игнорируем")
            0x0021 -> if (up) onIpPacket(payload) // IPv4
            else -> rejectProtocol(protocol, frame)
        }
    }

    /**
     * Runs only once the link is up. The rejected frame is truncated to mru - 6 bytes so that the
     * 4-byte control header, the 2-byte protocol and the data together equal mru. For example,
     * with mru 1400 at most 1394 bytes are copied.
     */
    private fun rejectProtocol(protocol: Int, frame: ByteArray) {
        if (!up || !rejectedProtocols.add(protocol)) return
        val information = frame.copyOf(minOf(frame.size, mru - 6))
        val reject = ByteWriter()
            .u16(protocol)
            .bytes(information)
        // Protocol-Reject
        sendLcp(8, nextId(), reject.toByteArray())
        log("PPP: отклоняем неподдерживаемый протокол 0x%04x".format(protocol))
    }

    /**
     * Возвращает время следующего PPP-события в epoch ms. Вызывающий код не
     * должен ставить следующий тик позже: иначе echo или retransmit опоздают.
     */
    fun tick(now: Long = System.currentTimeMillis()): Long {
        // After failure no more packets are sent; the idle interval is returned only to keep the
        // caller's loop going.
        if (failed) return now + IDLE_TICK_MS
        // Once up, tick only schedules keepalives: one Echo-Request carrying our magic number
        // every 20 s.
        if (up) {
            val echoAt = lastEchoSent + ECHO_INTERVAL_MS
            if (now < echoAt) return echoAt
            // Echo-Request
            sendLcp(9, nextId(), u32(magic))
            lastEchoSent = now
            return now + ECHO_INTERVAL_MS
        }
        // Authentication that is still pending past its deadline ends the session. The check comes
        // before the LCP and IPCP timers, so it wins over them.
        if (authDeadline > 0 && now > authDeadline) {
            fail("PPP: сервер не завершил аутентификацию")
            return now + IDLE_TICK_MS
        }

        if (!ourLcpAcked) {
            val retryAt = lcpSentAt + RETRANSMIT_MS
            if (now < retryAt) return retryAt
            // The counter is pre-incremented, so timeouts 1–10 each resend the request and the
            // 11th fails, about 33 s after start.
            if (++lcpAttempts > 10) {
                fail("PPP: нет ответа на LCP Configure-Request")
                return now + IDLE_TICK_MS
            }
            sendLcp(1, lcpId, lcpOptions())
            lcpSentAt = now
            return now + RETRANSMIT_MS
        }

        // The no-authentication path can also start IPCP from here, in addition to
        // maybeStartUpper; startIpcp ignores repeat calls.
        if (peerLcpAcked && authType == AuthType.NONE && !ipcpStarted) startIpcp()

        if (ipcpStarted && !ourIpcpAcked) {
            val retryAt = ipcpSentAt + RETRANSMIT_MS
            // Returns the earlier of the IPCP retry time and any running authentication deadline,
            // so neither timer is overslept.
            if (now < retryAt) return minOf(retryAt, authDeadlineOr(now))
            if (++ipcpAttempts > 10) {
                fail("PPP: нет ответа на IPCP Configure-Request")
                return now + IDLE_TICK_MS
            }
            sendIpcpRequest()
            ipcpSentAt = now
            return now + RETRANSMIT_MS
        }

        checkUp()
        // Example: not up, authDeadline 0, now 1000 → the next tick is at 31000.
        return if (up) lastEchoSent + ECHO_INTERVAL_MS else authDeadlineOr(now + IDLE_TICK_MS)
    }

    /**
     * Example: authDeadline 5000 and fallback 31000 give 5000; with no deadline (0) the fallback
     * is returned unchanged.
     */
    private fun authDeadlineOr(fallback: Long): Long = if (authDeadline > 0) minOf(authDeadline, fallback) else fallback

    private fun onLcp(payload: ByteArray) {
        // parseControl returns null for runt or inconsistent packets, and those are dropped
        // without a reply.
        val packet = parseControl(payload) ?: return
        when (packet.code) {
            1 -> onLcpConfigureRequest(packet) // Configure-Request
            2 -> { // Configure-Ack
                ourLcpAcked = true
                lcpAttempts = 0
                maybeStartUpper()
            }
            3 -> onLcpConfigureNak(packet) // Configure-Nak
            4 -> onLcpConfigureReject(packet) // Configure-Reject
            // The Terminate-Ack reuses the request's id and is sent before fail, so the peer gets
            // its answer even though the session then stops.
            5 -> { // Terminate-Request -> Terminate-Ack
                sendLcp(6, packet.id, ByteArray(0))
                fail("PPP: сервер завершил LCP")
            }
            8 -> { // Protocol-Reject
                log("PPP: сервер отклонил протокол %s".format(hexU16(packet.data)))
            }
            // The reply reuses the request id and carries our magic number, not the peer's.
            9 -> sendLcp(10, packet.id, u32(magic)) // Echo-Request -> Echo-Reply
            10 -> lastEchoReply = System.currentTimeMillis() // Echo-Reply
        }
    }

    /**
     * Accepted options are echoed raw into a Configure-Ack. If any option is rejected, only the
     * rejected ones go back in a Configure-Reject and peerLcpAcked stays false, waiting for a
     * clean request from the peer.
     */
    private fun onLcpConfigureRequest(packet: ControlPacket) {
        val accepted = ByteWriter()
        val rejected = ByteWriter()
        for (option in parseOptions(packet.data)) {
            when (option.type) {
                1 -> { // MRU
                    // Example: a requested MRU of 9000 becomes 1500 and 100 becomes 576. A value
                    // shorter than 2 bytes leaves peerMru unchanged but is still acked.
                    if (option.data.size >= 2) peerMru = u16(option.data).coerceIn(MIN_MRU, MAX_MRU)
                    accepted.bytes(option.raw)
                }
                2 -> accepted.bytes(option.raw) // ACCM
                3 -> { // Authentication-Protocol
                    if (option.data.size >= 2) {
                        val protocol = u16(option.data)
                        // 0xc223 followed by algorithm byte 0x81 selects MS-CHAPv2, any other CHAP
                        // algorithm selects CHAP-MD5, and 0xc023 selects PAP. An unknown protocol
                        // keeps the previous authType but is still acked.
                        authType = if (protocol == 0xc223 && option.data.size >= 3 && (option.data[2].toInt() and 0xff) == 0x81) {
                            AuthType.CHAP_MSCHAPV2
                        } else if (protocol == 0xc223) {
                            AuthType.CHAP_MD5
                        } else if (protocol == 0xc023) {
                            AuthType.PAP
                        } else {
                            authType
                        }
                        accepted.bytes(option.raw)
                    } else {
                        rejected.bytes(option.raw)
                    }
                }
                5 -> accepted.bytes(option.raw) // Magic-Number
                else -> rejected.bytes(option.raw)
            }
        }

        // Reject takes priority: even a request with good options in it is never acked when any
        // option was rejected.
        val reject = rejected.toByteArray()
        if (reject.isNotEmpty()) {
            sendLcp(4, packet.id, reject)
            // Не прекращаем согласование LCP: повторяем наши предложения с новым id.
            nextLcpId()
            lcpSentAt = System.currentTimeMillis()
            sendLcp(1, lcpId, lcpOptions())
        } else {
            // The ack carries the peer's options byte for byte with its id, as PPP requires for a
            // Configure-Ack.
            sendLcp(2, packet.id, accepted.toByteArray())
            peerLcpAcked = true
            log(
                "PPP: LCP открыт, аутентификация ${when (authType) {
                    AuthType.CHAP_MSCHAPV2 -> "MSCHAPv2"
                    AuthType.CHAP_MD5 -> "CHAP-MD5"
                    AuthType.PAP -> "PAP"
                    AuthType.NONE -> "не требуется"
                }}, MRU ${mru}/${peerMru}",
            )
            maybeStartUpper()
        }
    }

    /**
     * Only an MRU hint is honoured, clamped to 576..1400, so a suggested 1500 becomes 1400. Other
     * hinted options are ignored and the request is resent unchanged.
     */
    private fun onLcpConfigureNak(packet: ControlPacket) {
        if (++lcpRestarts > 6) {
            fail("PPP: не удалось согласовать параметры LCP")
            return
        }
        for (option in parseOptions(packet.data)) {
            if (option.type == 1 && option.data.size >= 2) mru = u16(option.data).coerceIn(MIN_MRU, DEFAULT_MRU)
        }
        nextLcpId()
        lcpSentAt = System.currentTimeMillis()
        lcpAttempts = 0
        sendLcp(1, lcpId, lcpOptions())
    }

    /**
     * Only a rejected Magic-Number changes the next request. A rejected MRU is resent as it was
     * until the shared lcpRestarts limit fails the session.
     */
    private fun onLcpConfigureReject(packet: ControlPacket) {
        if (++lcpRestarts > 6) {
            fail("PPP: сервер отклонил параметры LCP")
            return
        }
        for (option in parseOptions(packet.data)) {
            when (option.type) {
                5 -> includeMagic = false // Magic-Number
            }
        }
        nextLcpId()
        lcpSentAt = System.currentTimeMillis()
        lcpAttempts = 0
        sendLcp(1, lcpId, lcpOptions())
    }

    private fun onChap(payload: ByteArray) {
        val packet = parseControl(payload) ?: return
        when (packet.code) {
            1 -> { // Challenge
                // The first data byte is the value size. Values under 16 bytes, or values cut
                // short by the packet, are dropped without an answer.
                if (packet.data.isEmpty()) return
                val valueSize = packet.data[0].toInt() and 0xff
                if (valueSize < 16 || packet.data.size < 1 + valueSize) return
                // MS-CHAPv2 takes 16 bytes; CHAP-MD5 hashes the whole challenge, whatever its size.
                val challenge = packet.data.copyOfRange(1, if (authType == AuthType.CHAP_MD5) 1 + valueSize else 17)
                val peerChallenge = randomBytes(16)
                // Storing the challenge id makes later nextId calls continue from it.
                authId = packet.id
                val response = when (authType) {
                    AuthType.CHAP_MSCHAPV2 -> {
                        val ntResponse = MsChapV2.challengeResponse(peerChallenge, challenge, username, password)
                        mppeKeys = MsChapV2.keyMaterial(password, ntResponse)
                        expectedAuthResponse = MsChapV2.authenticatorResponse(password, ntResponse, peerChallenge, challenge, username)
                        MsChapV2.responsePacket(packet.id, peerChallenge, challenge, username, password, ntResponse)
                    }
                    AuthType.CHAP_MD5 -> MsChapV2.md5ChapResponse(packet.id, password, challenge, username)
                    else -> return
                }
                sendFrame(pppFrame(0xc223, response))
                // Each answered Challenge restarts the 20 s window for the server's Success or
                // Failure.
                authDeadline = System.currentTimeMillis() + 20_000
                log("PPP: отправлен ответ ${if (authType == AuthType.CHAP_MSCHAPV2) "MSCHAPv2" else "CHAP"}")
            }
            3 -> { // Success
                // A Success that arrives when CHAP was not negotiated is ignored.
                if (authType != AuthType.CHAP_MD5 && authType != AuthType.CHAP_MSCHAPV2) return
                // MS-CHAPv2: the message must start with the authenticator response of our answer.
                if (authType == AuthType.CHAP_MSCHAPV2 &&
                    expectedAuthResponse?.let { String(packet.data, Charsets.US_ASCII).startsWith(it, ignoreCase = true) } != true
                ) {
                    fail("PPP: сервер не подтвердил знание пароля (MSCHAPv2)")
                    return
                }
                // Clearing the deadline stops tick from failing the session while IPCP runs.
                authDeadline = 0L
                log("PPP: аутентификация успешна")
                // An exception from the caller's hook turns into a session failure, and IPCP is
                // not started.
                try {
                    onAuthenticated?.invoke()
                } catch (e: Exception) {
                    fail("PPP: ${e.message ?: "ошибка привязки к туннелю"}")
                    return
                }
                startIpcp()
            }
            4 -> fail("PPP: неверный логин или пароль (или на сервере ещё висит предыдущая сессия этого аккаунта)") // Failure
        }
    }

    /**
     * Only Ack and Nak are handled, and an Ack is accepted whatever authType was negotiated.
     */
    private fun onPap(payload: ByteArray) {
        val packet = parseControl(payload) ?: return
        when (packet.code) {
            2 -> { // Authenticate-Ack
                authDeadline = 0L
                log("PPP: PAP аутентификация успешна")
                try {
                    onAuthenticated?.invoke()
                } catch (e: Exception) {
                    fail("PPP: ${e.message ?: "ошибка привязки к туннелю"}")
                    return
                }
                startIpcp()
            }
            3 -> fail("PPP: неверный логин или пароль (или на сервере ещё висит предыдущая сессия этого аккаунта)") // Authenticate-Nak
        }
    }

    /**
     * Username and password each carry a one-byte length prefix. Example: "ab" and "xyz" give 7
     * data bytes and a Length field of 11.
     */
    private fun sendPapRequest() {
        val user = username.toByteArray(Charsets.UTF_8)
        val pass = password.toByteArray(Charsets.UTF_8)
        val packetData = ByteWriter()
            .u8(user.size)
            .bytes(user)
            .u8(pass.size)
            .bytes(pass)
            .toByteArray()
        val packet = ByteWriter()
            .u8(1) // Authenticate-Request
            .u8(nextId())
            .u16(packetData.size + 4)
            .bytes(packetData)
            .toByteArray()
        // tick never resends this request; if no reply comes, the authentication deadline ends the
        // session.
        sendFrame(pppFrame(0xc023, packet))
        authDeadline = System.currentTimeMillis() + 20_000
    }

    /**
     * Called from both LCP ack paths, so it runs once the second ack arrives. The authDeadline ==
     * 0 guard keeps a repeated call from restarting the timer or sending a second PAP request.
     */
    private fun maybeStartUpper() {
        if (!ourLcpAcked || !peerLcpAcked) return
        when (authType) {
            AuthType.NONE -> startIpcp()
            AuthType.CHAP_MSCHAPV2, AuthType.CHAP_MD5 -> {
                // Ждём Challenge от сервера
                if (authDeadline == 0L) authDeadline = System.currentTimeMillis() + 20_000
            }
            AuthType.PAP -> {
                if (authDeadline == 0L) {
                    authDeadline = System.currentTimeMillis() + 20_000
                    sendPapRequest()
                }
            }
        }
    }

    /**
     * startIpcp is idempotent; tick and the authentication handlers may all call it.
     */
    private fun startIpcp() {
        if (ipcpStarted) return
        ipcpStarted = true
        ipcpSentAt = System.currentTimeMillis()
        sendIpcpRequest()
    }

    private fun onIpcp(payload: ByteArray) {
        val packet = parseControl(payload) ?: return
        when (packet.code) {
            1 -> { // Configure-Request
                // Адрес в запросе сервера — это шлюз; только сообщаем о нём.
                for (option in parseOptions(packet.data)) {
                    if (option.type == 3 && option.data.size >= 4) {
                        val address = option.data.copyOfRange(0, 4)
                        if (!isZero(address)) log("PPP: шлюз ${address.ipString()}")
                    }
                }
                sendControl(0x8021, 2, packet.id, packet.data)
                peerIpcpAcked = true
                checkUp()
            }
            2 -> { // Configure-Ack
                ourIpcpAcked = true
                ipcpAttempts = 0
                // The address in our acked request becomes localIp. A zero address is skipped, so
                // checkUp keeps waiting in that case.
                for (option in parseOptions(packet.data)) {
                    if (option.type == 3 && option.data.size >= 4) {
                        val address = option.data.copyOfRange(0, 4)
                        if (!isZero(address)) localIp = address
                    }
                }
                log("PPP: IPCP согласован")
                checkUp()
            }
            3 -> { // Configure-Nak
                // Сервер предлагает адрес и DNS: принимаем их и повторяем
                // Configure-Request с уточнёнными опциями.
                if (++ipcpRestarts > 6) {
                    fail("PPP: сервер не выдал IP-адрес")
                    return
                }
                for (option in parseOptions(packet.data)) {
                    when (option.type) {
                        3 -> if (option.data.size >= 4) localIp = option.data.copyOfRange(0, 4)
                        0x81 -> if (option.data.size >= 4) dns1 = option.data.copyOfRange(0, 4)
                        0x83 -> if (option.data.size >= 4) dns2 = option.data.copyOfRange(0, 4)
                    }
                }
                ipcpAttempts = 0
                ipcpSentAt = System.currentTimeMillis()
                sendIpcpRequest()
            }
            // Only DNS options can be dropped here. A rejected address option is requested again
            // until the restart limit is reached.
            4 -> { // Configure-Reject
                if (++ipcpRestarts > 6) {
                    fail("PPP: не удалось согласовать IPCP")
                    return
                }
                for (option in parseOptions(packet.data)) {
                    when (option.type) {
                        0x81 -> includeDns1 = false
                        0x83 -> includeDns2 = false
                    }
                }
                ipcpAttempts = 0
                ipcpSentAt = System.currentTimeMillis()
                sendIpcpRequest()
            }
        }
    }

    private fun sendIpcpRequest() {
        val options = ByteWriter()
        // 3 — IP-адрес, 0x81 / 0x83 — первичный и вторичный DNS
        options.bytes(ipcpOption(3, localIp ?: ByteArray(4)))
        if (includeDns1) options.bytes(ipcpOption(0x81, dns1 ?: ByteArray(4)))
        if (includeDns2) options.bytes(ipcpOption(0x83, dns2 ?: ByteArray(4)))
        sendControl(0x8021, 1, nextIpcpId(), options.toByteArray())
    }

    /**
     * The link goes up only after both IPCP directions are acked and a nonzero local address is
     * known. Zero DNS addresses are left out of the list given to onUp.
     */
    private fun checkUp() {
        if (up || failed || !ourIpcpAcked || !peerIpcpAcked) return
        val allocated = localIp ?: return
        if (isZero(allocated)) return
        up = true
        lastEchoReply = System.currentTimeMillis()
        val dnsServers = listOfNotNull(
            dns1?.takeUnless { isZero(it) },
            dns2?.takeUnless { isZero(it) },
        ).mapNotNull { it.toAddress() }
        onUp(allocated.toAddress() ?: return, dnsServers)
        log("PPP: подключено, адрес ${allocated.ipString()}")
    }

    /**
     * Packets passed in before the link is up are dropped.
     */
    fun sendIp(packet: ByteArray) {
        if (!up) return
        sendFrame(pppFrame(0x0021, packet))
    }

    private fun sendLcp(code: Int, id: Int, data: ByteArray) = sendControl(0xc021, code, id, data)

    /**
     * Builds the PPP control layout: code, id, and a 16-bit Length that counts the 4 header bytes
     * plus the data.
     */
    private fun sendControl(protocol: Int, code: Int, id: Int, data: ByteArray) {
        val packet = ByteWriter()
            .u8(code)
            .u8(id)
            .u16(data.size + 4)
            .bytes(data)
            .toByteArray()
        sendFrame(pppFrame(protocol, packet))
    }

    /**
     * MRU is always included and the magic number only while the peer accepts it. Example: mru
     * 1400 encodes as option bytes 01 04 05 78.
     */
    private fun lcpOptions(): ByteArray {
        val options = ByteWriter()
        options.bytes(option(1, u16(mru)))
        if (includeMagic) options.bytes(option(5, u32(magic)))
        return options.toByteArray()
    }

    /**
     * Identifiers wrap within one byte: 255 is followed by 0.
     */
    private fun nextLcpId(): Int = ((lcpId + 1) and 0xff).also { lcpId = it }

    private fun nextIpcpId(): Int = ((ipcpId + 1) and 0xff).also { ipcpId = it }

    private fun nextId(): Int = ((authId + 1) and 0xff).also { authId = it }

    /**
     * Only the first failure reaches onFailure; later calls do nothing.
     */
    private fun fail(message: String) {
        if (failed) return
        failed = true
        onFailure(message)
    }

    private data class ControlPacket(val code: Int, val id: Int, val data: ByteArray)

    private data class Option(val type: Int, val data: ByteArray, val raw: ByteArray)

    private fun parseControl(payload: ByteArray): ControlPacket? {
        if (payload.size < 4) return null
        val reader = ByteReader(payload)
        val code = reader.u8()
        val id = reader.u8()
        val length = reader.u16()
        // PPP опирается на Length, а не на физический размер туннельной записи:
        // короткая паддинг-часть вне этой границы не должна менять смысл пакета.
        if (length < 4 || length > payload.size) return null
        /**
         * Example: a 10-byte payload with Length 8 yields 4 data bytes, and the last 2 bytes are
         * ignored.
         */
        return ControlPacket(code, id, payload.copyOfRange(4, length))
    }

    /**
     * Parsing stops at the first option whose length is below 2 or runs past the data, keeping the
     * options parsed before it. raw holds the type and length bytes so the option can be echoed
     * unchanged.
     */
    private fun parseOptions(data: ByteArray): List<Option> {
        val options = mutableListOf<Option>()
        val reader = ByteReader(data)
        while (reader.remaining >= 2) {
            val start = reader.position
            val type = reader.u8()
            val length = reader.u8()
            if (length < 2 || length - 2 > reader.remaining) break
            val optionData = reader.bytes(length - 2)
            options += Option(type, optionData, data.copyOfRange(start, start + length))
        }
        return options
    }

    private fun option(type: Int, data: ByteArray): ByteArray = ByteWriter()
        .u8(type)
        .u8(data.size + 2)
        .bytes(data)
        .toByteArray()

    /**
     * copyOf(4) pads short arrays with zeros and truncates longer ones, so every option is exactly
     * 6 bytes.
     */
    private fun ipcpOption(type: Int, address: ByteArray): ByteArray = option(type, address.copyOf(4))

    /**
     * Outgoing frames always carry the full 0xff 0x03 header and a two-byte protocol, whatever the
     * peer's framing.
     */
    private fun pppFrame(protocol: Int, payload: ByteArray): ByteArray = ByteWriter()
        .u8(0xff)
        .u8(0x03)
        .u16(protocol)
        .bytes(payload)
        .toByteArray()

    private fun parseFrame(frame: ByteArray): Pair<Int, ByteArray>? {
        val reader = ByteReader(frame)
        // The Address/Control fields (0xff 0x03) are optional and the protocol
        // field may be compressed to one byte (RFC 1661).
        if (reader.remaining >= 2 && reader.peekU8() == 0xff && reader.peekU8(1) == 0x03) {
            reader.skip(2)
        }
        if (reader.remaining < 1) return null
        // An odd first byte marks a compressed one-byte protocol, so 0x21 is read as IPv4 just
        // like 0x0021. An empty frame yields null.
        val protocolLength = if ((reader.peekU8() and 0x01) == 1) 1 else 2
        val protocol = when (protocolLength) {
            1 -> reader.u8()
            else -> reader.u16()
        }
        return protocol to reader.bytes(reader.remaining)
    }

    /**
     * Reads a big-endian value and returns 0 when fewer than two bytes remain from offset.
     */
    private fun u16(data: ByteArray, offset: Int = 0): Int {
        if (data.size < offset + 2) return 0
        return ((data[offset].toInt() and 0xff) shl 8) or (data[offset + 1].toInt() and 0xff)
    }

    /**
     * Encodes big-endian, most significant byte first, so 0x01020304 becomes 01 02 03 04.
     */
    private fun u32(value: Int): ByteArray = ByteArray(4) { index ->
        ((value ushr (24 - index * 8)) and 0xff).toByte()
    }

    /**
     * Only the low 16 bits are kept; higher bits are silently dropped by the byte conversions.
     */
    private fun u16(value: Int): ByteArray = byteArrayOf(
        (value ushr 8).toByte(),
        value.toByte(),
    )

    /**
     * getByAddress gives an Inet4Address for four bytes; any other length throws, and the failure
     * becomes null.
     */
    private fun ByteArray.toAddress(): Inet4Address? = runCatching {
        InetAddress.getByAddress(this) as Inet4Address
    }.getOrNull()

    private fun ByteArray.ipString(): String = joinToString(".") { (it.toInt() and 0xff).toString() }

    private fun hexU16(data: ByteArray): String = "0x%04x".format(u16(data))

    /**
     * MAX_TUN_MTU caps tunnelMtu at 1400 even when both sides negotiate 1500. The timers are in
     * milliseconds and drive every deadline tick returns.
     */
    private companion object {
        const val DEFAULT_MRU = 1400
        const val MAX_TUN_MTU = 1400
        const val MAX_MRU = 1500
        const val MIN_MRU = 576
        const val RETRANSMIT_MS = 3_000L
        const val IDLE_TICK_MS = 30_000L
        const val ECHO_INTERVAL_MS = 20_000L
    }
}
