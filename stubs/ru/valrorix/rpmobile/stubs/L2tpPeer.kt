package ru.valrorix.rpmobile.stubs
// Stand-in for an L2TP VPN server without IPsec (RFC 2661 over UDP, then PPP), on loopback; test class path only.

import java.io.Closeable
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * An LNS for one client at a time on UDP [port] (1701, the port L2tpTunnel sends to) of the
 * loopback address [host] resolves to (stubs/hosts):
 * answers SCCRQ with SCCRP and ICRQ with ICRP, acknowledges the rest with a ZLB, and after ICCN
 * runs a [PppPeer] over the session's data messages. StopCCN/CDN end the session ([closedByClient]).
 * No tunnel authentication, no retransmission of its own (loopback drops nothing).
 */
class L2tpPeer(
    username: String,
    password: String,
    address: Inet4Address,
    dns: List<Inet4Address>,
    gateway: Inet4Address,
    host: String,
    port: Int = 1701,
) : Closeable {
    private val socket = bind(InetAddress.getByName(host), port)
    private val tunnelId = 0x1234
    private val sessionId = 0x5678
    private var client: SocketAddress? = null
    private var clientTunnel = 0
    private var clientSession = 0
    private var ns = 0
    private var nr = 0

    @Volatile var closedByClient = false
        private set

    val ppp = PppPeer(username, password, address, dns, gateway) { frame -> sendData(frame) }

    private val reader = thread(isDaemon = true, name = "l2tp-peer") {
        val buffer = ByteArray(65535)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try { socket.receive(packet) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { break }
            client = packet.socketAddress
            val data = buffer.copyOf(packet.length)
            if (data.size < 6) continue
            val flags = u16(data, 0)
            if (flags and 0x8000 != 0) onControl(data) else onData(data, flags)
        }
    }

    private fun onControl(data: ByteArray) {
        if (data.size < 12) return
        val avps = avps(data.copyOfRange(12, minOf(u16(data, 2), data.size)))
        if (avps.isEmpty()) return // ZLB
        if (u16(data, 8) != nr) return control(emptyList()) // duplicate or out of order: ack only
        nr = (nr + 1) and 0xFFFF
        when (avps[0]?.let { u16(it, 0) }) {
            SCCRQ -> {
                clientTunnel = avps[9]?.let { u16(it, 0) } ?: 0
                control(listOf(avp(0, short(SCCRP)), avp(2, short(0x0100)), avp(3, int(1)), avp(7, "peer".toByteArray()), avp(9, short(tunnelId))))
            }
            ICRQ -> {
                clientSession = avps[14]?.let { u16(it, 0) } ?: 0
                control(listOf(avp(0, short(ICRP)), avp(14, short(sessionId))), clientSession)
            }
            STOPCCN, CDN -> { closedByClient = true; control(emptyList()) }
            else -> control(emptyList()) // SCCCN, ICCN, HELLO
        }
    }

    private fun onData(data: ByteArray, flags: Int) {
        val offset = if (flags and 0x4000 != 0) 8 else 6
        val end = if (flags and 0x4000 != 0) minOf(u16(data, 2), data.size) else data.size
        if (end > offset) ppp.onFrame(data.copyOfRange(offset, end))
    }

    private fun control(avps: List<ByteArray>, session: Int = 0) {
        val body = avps.fold(ByteArray(0), ByteArray::plus)
        val header = short(0xC802) + short(12 + body.size) + short(clientTunnel) + short(session) + short(ns) + short(nr)
        if (avps.isNotEmpty()) ns = (ns + 1) and 0xFFFF
        send(header + body)
    }

    private fun sendData(frame: ByteArray) =
        send(short(0x4002) + short(8 + frame.size) + short(clientTunnel) + short(clientSession) + frame)

    private fun send(data: ByteArray) {
        val to = client ?: return
        runCatching { socket.send(DatagramPacket(data, data.size, to)) }
    }

    private fun avps(data: ByteArray): Map<Int, ByteArray> {
        val result = mutableMapOf<Int, ByteArray>()
        var offset = 0
        while (offset + 6 <= data.size) {
            val length = u16(data, offset) and 0x03FF
            if (length < 6 || offset + length > data.size) break
            if (u16(data, offset + 2) == 0) result.putIfAbsent(u16(data, offset + 4), data.copyOfRange(offset + 6, offset + length))
            offset += length
        }
        return result
    }

    private fun avp(type: Int, value: ByteArray) = short(0x8000 or (6 + value.size)) + short(0) + short(type) + value

    override fun close() {
        socket.close()
        reader.join(2000)
    }

    private companion object {
        const val SCCRQ = 1
        const val SCCRP = 2
        const val STOPCCN = 4
        const val ICRQ = 10
        const val ICRP = 11
        const val CDN = 14

        /** Binds [port] on loopback [address], waiting up to 20 s for another test run on this machine to free it. */
        fun bind(address: InetAddress, port: Int): DatagramSocket {
            require(address.isLoopbackAddress)
            val deadline = System.currentTimeMillis() + 20_000
            while (true) {
                try {
                    return DatagramSocket(InetSocketAddress(address, port)).apply { soTimeout = 200 }
                } catch (e: java.net.BindException) {
                    if (System.currentTimeMillis() > deadline) throw e
                    Thread.sleep(200)
                }
            }
        }
    }
}
