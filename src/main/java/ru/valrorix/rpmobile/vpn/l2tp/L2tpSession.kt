/*
 * Runs the client side of an L2TP tunnel and one session over a caller-supplied transport,
 * carrying PPP frames in both directions. establish() performs two three-message handshakes
 * (SCCRQ/SCCRP/SCCCN, then ICRQ/ICRP/ICCN). It blocks on a queue that onPacket fills, so onPacket
 * must be fed from another thread while establish() runs. Control sequence numbers are shared by
 * the receive path and the send path under controlLock. After sessionUp, sendData frames outgoing
 * PPP and onPppFrame gets incoming PPP, while keepalive and pollControl service the tunnel from
 * the caller's loop; close sends StopCCN.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * sendPayload must transmit one complete L2TP message, and onSessionFailed receives a readable
 * reason when the server ends the tunnel or session outside of establish().
 */
internal class L2tpSession(
    private val sendPayload: (ByteArray) -> Unit,
    private val onPppFrame: (ByteArray) -> Unit,
    private val onSessionFailed: (String) -> Unit,
    private val log: (String) -> Unit,
) {
    private val controlQueue = LinkedBlockingQueue<ControlPacket>()
    private val controlLock = Any()
    /**
     * nextInt(0x7fff) yields 0..0x7ffe, so our IDs fall in 1..0x7fff and are never zero; the peer
     * ID fields stay zero until the server assigns them.
     */
    private val ourTunnelId = secureRandom.nextInt(0x7fff) + 1
    private val ourSessionId = secureRandom.nextInt(0x7fff) + 1

    @Volatile
    private var peerTunnelId = 0

    @Volatile
    private var peerSessionId = 0
    /**
     * nextNs is the Ns for our next counted control message, and expectedNs is the next in-order
     * Ns from the peer, which we report as Nr; both wrap at 16 bits and are changed only under
     * controlLock.
     */
    private var nextNs = 0
    private var expectedNs = 0
    private var lastControlSent = System.currentTimeMillis()
    private var lastHelloSent = System.currentTimeMillis()

    @Volatile
    private var running = true

    @Volatile
    var sessionUp = false
        private set

    /**
     * Each request waits at most three attempts of 3000 ms, and any rejection, missing ID,
     * challenge or silence ends in IkeException rather than a return value.
     */
    fun establish() {
        val sccrp = sendControlAndWait(
            listOf(
                avpU16(MSG_TYPE, SCCRQ),
                avpU16(AVP_PROTOCOL_VERSION, 0x0100),
                avpU32(AVP_FRAMING_CAPABILITIES, 1),
                avpString(AVP_HOST_NAME, "starter-android"),
                avpString(AVP_VENDOR_NAME, "starter"),
                avpU16(AVP_ASSIGNED_TUNNEL_ID, ourTunnelId),
                avpU16(AVP_RECEIVE_WINDOW_SIZE, 4),
            ),
            expectedType = SCCRP,
            timeoutMs = 3000,
        )
        // resultCode() yields 0 when the Result Code AVP is absent, so a reply without one counts
        // as accepted.
        val code = sccrp.resultCode()
        if (code != 0) {
            throw IkeException("L2TP: сервер отклонил туннель (${sccrp.resultMessage()})")
        }
        peerTunnelId = sccrp.avps[AVP_ASSIGNED_TUNNEL_ID]?.firstOrNull()?.u16() ?: 0
        if (peerTunnelId == 0) {
            throw IkeException("L2TP: сервер не выдал Tunnel ID")
        }
        // A Challenge AVP is not answered here, so the tunnel is refused rather than left half
        // authenticated.
        if (sccrp.avps[AVP_CHALLENGE] != null) {
            throw IkeException("L2TP: сервер требует туннельную аутентификацию (Challenge)")
        }
        log("L2TP: туннель установлен (tunnel $ourTunnelId/$peerTunnelId)")

        // SCCCN is sent without waiting; the server's ZLB acknowledgement is queued and later
        // skipped by awaitType because its type reads as 0.
        sendControl(listOf(avpU16(MSG_TYPE, SCCCN)))

        // The call serial number is the low 32 bits of the current time in milliseconds.
        val icrp = sendControlAndWait(
            listOf(
                avpU16(MSG_TYPE, ICRQ),
                avpU16(AVP_ASSIGNED_CALL_ID, ourSessionId),
                avpU32(AVP_CALL_SERIAL_NUMBER, System.currentTimeMillis() and 0xffffffffL),
                avpU32(AVP_BEARER_TYPE, 0),
            ),
            expectedType = ICRP,
            timeoutMs = 3000,
        )
        if (icrp.resultCode() != 0) {
            throw IkeException("L2TP: сервер отклонил сессию (${icrp.resultMessage()})")
        }
        peerSessionId = icrp.avps[AVP_ASSIGNED_CALL_ID]?.firstOrNull()?.u16() ?: 0
        if (peerSessionId == 0) {
            throw IkeException("L2TP: сервер не выдал Session ID")
        }

        // ICCN belongs to the session, so its header carries the peer's session ID, unlike the
        // tunnel-level messages, which go out with 0.
        sendControl(
            listOf(
                avpU16(MSG_TYPE, ICCN),
                avpU32(AVP_TX_CONNECT_SPEED, 100_000_000),
                avpU32(AVP_FRAMING_TYPE, 1),
            ),
            sessionId = peerSessionId,
        )

        // sendData and keepalive do nothing until this flag is set, and the Hello timer starts
        // from here.
        sessionUp = true
        lastHelloSent = System.currentTimeMillis()
        log("L2TP: сессия $ourSessionId/$peerSessionId установлена")
    }

    /**
     * Bit 0x8000 of the first word is the control-message flag; a payload shorter than that word
     * is dropped.
     */
    fun onPacket(payload: ByteArray) {
        if (payload.size < 2) return
        val reader = ByteReader(payload)
        val flags = reader.u16()
        if (flags and 0x8000 != 0) {
            onControlPacket(reader)
        } else {
            onDataPacket(reader, flags)
        }
    }

    private fun onControlPacket(reader: ByteReader) {
        // After the flags word, a control header needs 10 more bytes (length, tunnel, session, Ns,
        // Nr), and the declared length includes the full 12-byte header, so a length of 20 leaves
        // 8 bytes of AVPs.
        if (reader.remaining < 10) return
        val length = reader.u16()
        reader.u16() // tunnel id (наш)
        reader.u16() // session id
        val ns = reader.u16()
        val nr = reader.u16()
        if (length < 12) return
        val avpLength = length - 12
        if (avpLength > reader.remaining) return

        val avpBytes = reader.bytes(avpLength)
        val avps = parseAvps(avpBytes)

        // Out-of-order packets are still acknowledged with a ZLB but not processed
        val inOrder = synchronized(controlLock) {
            // Only messages that carry AVPs consume a sequence number; a ZLB does not. With
            // expectedNs 5, an in-order packet with Ns 5 moves it to 6.
            if (ns == expectedNs) {
                if (avps.isNotEmpty()) {
                    expectedNs = (expectedNs + 1) and 0xffff
                }
                true
            } else {
                false
            }
        }
        // The ZLB is built after expectedNs is updated, so it acknowledges this very message; for
        // an out-of-order one it repeats the unchanged Nr.
        if (avps.isNotEmpty()) {
            sendZlb()
        }
        if (!inOrder) return

        // An absent Message Type reads as 0 through the null-tolerant u16().
        val messageType = avps[MSG_TYPE]?.firstOrNull().u16()
        // Closing messages are handled at once instead of queued, so a session that is already up
        // learns of them without waiting for pollControl.
        if (messageType == STOPCCN || messageType == CDN) {
            val packet = ControlPacket(ns, nr, avps)
            running = false
            onSessionFailed("L2TP: сервер закрыл соединение (${packet.resultMessage()})")
            return
        }
        // ZLBs and Hellos are queued too; awaitType and pollControl discard them.
        controlQueue.offer(ControlPacket(ns, nr, avps))
    }

    private fun onDataPacket(reader: ByteReader, flags: Int) {
        // Bit 0x4000 means a length field is present. That length covers the whole 8-byte header
        // (flags, length, tunnel, session). Without the bit, the tunnel and session IDs follow the
        // flags directly. A packet too short for these fields is dropped.
        if (reader.remaining < (if (flags and 0x4000 != 0) 6 else 4)) return
        // With the length bit set, a length of 30 yields a 22-byte PPP frame, and any bytes past
        // the length are ignored. A length under 8 or longer than the data drops the packet.
        if (flags and 0x4000 != 0) {
            val length = reader.u16()
            reader.u16() // tunnel id
            reader.u16() // session id
            if (length >= 8 && length - 8 <= reader.remaining) {
                onPppFrame(reader.bytes(length - 8))
            }
            return
        }
        reader.u16() // tunnel id
        reader.u16() // session id
        // Without a length field the frame is the rest of the payload, and an empty one is not
        // delivered.
        if (reader.remaining <= 0) return
        onPppFrame(reader.bytes(reader.remaining))
    }

    /**
     * A ZLB reuses the current nextNs without advancing it, and any send failure is swallowed.
     */
    private fun sendZlb() {
        val packet = synchronized(controlLock) {
            buildControl(nextNs, expectedNs, emptyList(), peerSessionId)
        }
        runCatching { sendPayload(packet) }
    }

    /**
     * A sessionId of 0 marks a tunnel-level message. Ns is taken and advanced inside the lock, so
     * concurrent senders never share a number. Exceptions from sendPayload reach the caller, and
     * lastControlSent is updated only after a successful send.
     */
    private fun sendControl(avps: List<ByteArray>, sessionId: Int = 0): ByteArray {
        val packet = synchronized(controlLock) {
            val ns = nextNs
            nextNs = (nextNs + 1) and 0xffff
            buildControl(ns, expectedNs, avps, sessionId)
        }
        sendPayload(packet)
        lastControlSent = System.currentTimeMillis()
        return packet
    }

    /**
     * Ns is reserved once so that every retransmission reuses it, while Nr is rebuilt on each
     * attempt to acknowledge whatever arrived in the meantime.
     */
    private fun sendControlAndWait(avps: List<ByteArray>, expectedType: Int, timeoutMs: Int): ControlPacket {
        val ns = synchronized(controlLock) {
            val currentNs = nextNs
            nextNs = (nextNs + 1) and 0xffff
            currentNs
        }
        repeat(3) { attempt ->
            val packet = synchronized(controlLock) {
                buildControl(ns, expectedNs, avps, 0)
            }
            sendPayload(packet)
            lastControlSent = System.currentTimeMillis()
            val reply = awaitType(expectedType, timeoutMs)
            if (reply != null) {
                return reply
            }
            if (attempt < 2) log("L2TP: повтор запроса")
        }
        throw IkeException("L2TP: нет ответа на ${messageName(expectedType)}")
    }

    /**
     * Polls in 100 ms steps until the deadline. Packets of other types are consumed and lost, and
     * StopCCN or CDN aborts the wait with IkeException.
     */
    private fun awaitType(type: Int, timeoutMs: Int): ControlPacket? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val packet = controlQueue.poll(100, TimeUnit.MILLISECONDS) ?: continue
            val messageType = packet.avps[MSG_TYPE]?.firstOrNull().u16()
            if (messageType == HELLO) continue
            if (messageType == STOPCCN || messageType == CDN) {
                running = false
                throw IkeException("L2TP: сервер закрыл соединение (${packet.resultMessage()})")
            }
            if (messageType == type) return packet
        }
        return null
    }

    /**
     * A leading FF 03 address and control pair is stripped, and frames are silently dropped before
     * the session is up.
     */
    fun sendData(pppFrame: ByteArray) {
        if (!sessionUp) return
        val frame = if (pppFrame.size >= 2 && pppFrame[0] == 0xFF.toByte() && pppFrame[1] == 0x03.toByte()) {
            pppFrame.copyOfRange(2, pppFrame.size)
        } else {
            pppFrame
        }
        // 0x4002 sets the length bit and version 2, and the length counts the 8-byte header, so a
        // 40-byte frame goes out with length 48.
        val packet = ByteWriter()
            .u16(0x4002)
            .u16(8 + frame.size)
            .u16(peerTunnelId)
            .u16(peerSessionId)
            .bytes(frame)
            .toByteArray()
        sendPayload(packet)
    }

    /**
     * Returns when it next wants to be called. With lastHelloSent at 1000 and now at 30000 it
     * returns 61000; at 61000 it sends a Hello and returns 121000. Before the session is up it
     * just returns now plus 30 s.
     */
    fun keepalive(now: Long = System.currentTimeMillis()): Long {
        if (!sessionUp) return now + IDLE_TICK_MS
        val dueAt = lastHelloSent + HELLO_INTERVAL_MS
        if (now < dueAt) {
            return dueAt
        }
        // lastHelloSent advances even if sending fails, so a failed Hello waits a full interval
        // before the next one.
        runCatching { sendControl(listOf(avpU16(MSG_TYPE, HELLO))) }
        lastHelloSent = now
        return now + HELLO_INTERVAL_MS
    }

    /**
     * Drains the queue without blocking and discards everything except StopCCN and CDN, which stop
     * the loop and report failure; packets with no Message Type AVP are skipped.
     */
    fun pollControl() {
        while (true) {
            val packet = controlQueue.poll() ?: return
            val messageType = packet.avps[MSG_TYPE]?.firstOrNull()?.u16() ?: continue
            if (messageType == STOPCCN || messageType == CDN) {
                running = false
                onSessionFailed("L2TP: сервер закрыл соединение (${packet.resultMessage()})")
                return
            }
        }
    }

    /**
     * Both flags are cleared before StopCCN goes out, so sendData stops at once; send failures are
     * ignored, and no acknowledgement is awaited.
     */
    fun close() {
        running = false
        sessionUp = false
        runCatching {
            sendControl(
                listOf(
                    avpU16(MSG_TYPE, STOPCCN),
                    avpU16(AVP_RESULT_CODE, 1),
                    avpU16(AVP_ASSIGNED_TUNNEL_ID, ourTunnelId),
                ),
            )
        }
    }

    /**
     * 0xc802 sets the control, length and sequence bits with version 2. The header carries
     * peerTunnelId, which is still 0 when SCCRQ is built.
     */
    private fun buildControl(ns: Int, nr: Int, avps: List<ByteArray>, sessionId: Int): ByteArray {
        val body = ByteWriter().also { writer -> avps.forEach { writer.bytes(it) } }.toByteArray()
        return ByteWriter()
            .u16(0xc802)
            .u16(12 + body.size)
            .u16(peerTunnelId)
            .u16(sessionId)
            .u16(ns)
            .u16(nr)
            .bytes(body)
            .toByteArray()
    }

    /**
     * The low 10 bits of the first word give the AVP length including its 6-byte header, so 0x8008
     * means a 2-byte value. Parsing stops at a length under 6 or past the data, vendor-specific
     * AVPs are skipped, and repeated types are collected in arrival order.
     */
    private fun parseAvps(data: ByteArray): Map<Int, List<ByteArray>> {
        val result = linkedMapOf<Int, MutableList<ByteArray>>()
        val reader = ByteReader(data)
        while (reader.remaining >= 6) {
            val flagsLength = reader.u16()
            val length = flagsLength and 0x03ff
            val vendorId = reader.u16()
            val type = reader.u16()
            if (length < 6) break
            if (length - 6 > reader.remaining) break
            val value = reader.bytes(length - 6)
            if (vendorId == 0) {
                result.getOrPut(type) { mutableListOf() } += value
            }
        }
        return result
    }

    private data class ControlPacket(
        val ns: Int,
        val nr: Int,
        val avps: Map<Int, List<ByteArray>>,
    ) {
        /**
         * Yields 0 when the AVP is absent or shorter than two bytes.
         */
        fun resultCode(): Int = avps[AVP_RESULT_CODE]?.firstOrNull()?.u16()?.and(0xffff) ?: 0

        /**
         * Everything after the first two bytes is decoded as text with the platform default
         * charset, and blank text is omitted.
         */
        fun resultMessage(): String {
            val value = avps[AVP_RESULT_CODE]?.firstOrNull() ?: return "без кода"
            if (value.size < 2) return "без кода"
            val code = ((value[0].toInt() and 0xff) shl 8) or (value[1].toInt() and 0xff)
            val text = if (value.size > 2) String(value.copyOfRange(2, value.size)) else ""
            return "$code" + if (text.isNotBlank()) ": $text" else ""
        }
    }

    companion object {
        /**
         * The Hello period and the idle re-check period, both returned by keepalive.
         */
        const val HELLO_INTERVAL_MS = 60_000L
        const val IDLE_TICK_MS = 30_000L

        const val MSG_TYPE = 0
        const val SCCRQ = 1
        const val SCCRP = 2
        const val SCCCN = 3
        const val STOPCCN = 4
        const val HELLO = 6
        const val ICRQ = 10
        const val ICRP = 11
        const val ICCN = 12
        const val CDN = 14

        const val AVP_RESULT_CODE = 1
        const val AVP_PROTOCOL_VERSION = 2
        const val AVP_FRAMING_CAPABILITIES = 3
        const val AVP_HOST_NAME = 7
        const val AVP_VENDOR_NAME = 8
        const val AVP_ASSIGNED_TUNNEL_ID = 9
        const val AVP_RECEIVE_WINDOW_SIZE = 10
        const val AVP_CHALLENGE = 11
        const val AVP_ASSIGNED_CALL_ID = 14
        const val AVP_CALL_SERIAL_NUMBER = 15
        const val AVP_BEARER_TYPE = 18
        const val AVP_FRAMING_TYPE = 19
        const val AVP_TX_CONNECT_SPEED = 23

        private fun avpU16(type: Int, value: Int): ByteArray =
            avp(type, ByteWriter().u16(value).toByteArray())

        private fun avpU32(type: Int, value: Long): ByteArray =
            avp(type, ByteWriter().u32(value).toByteArray())

        private fun avpString(type: Int, value: String): ByteArray =
            avp(type, value.toByteArray())

        /**
         * Sets the mandatory bit 0x8000 with vendor 0, so a 2-byte value gives the first word
         * 0x8008.
         */
        private fun avp(type: Int, value: ByteArray): ByteArray =
            ByteWriter()
                .u16((6 + value.size) or 0x8000)
                .u16(0)
                .u16(type)
                .bytes(value)
                .toByteArray()

        /**
         * Null or short input yields 0, which is how a missing AVP reads as message type 0.
         */
        private fun ByteArray?.u16(): Int {
            if (this == null || size < 2) return 0
            return ((this[0].toInt() and 0xff) shl 8) or (this[1].toInt() and 0xff)
        }

        /**
         * Used only to name the expected reply in the timeout error.
         */
        private fun messageName(type: Int): String = when (type) {
            SCCRQ -> "SCCRQ"
            SCCRP -> "SCCRP"
            SCCCN -> "SCCCN"
            ICRQ -> "ICRQ"
            ICRP -> "ICRP"
            ICCN -> "ICCN"
            else -> "message $type"
        }
    }
}
