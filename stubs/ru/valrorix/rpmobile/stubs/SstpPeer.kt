package ru.valrorix.rpmobile.stubs
// Stand-in for an SSTP VPN server (TLS, HTTP exchange, SSTP control messages, then PPP); test class path only.

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/**
 * An SSTP server for one connection at a time on TCP [port] (a free one by default) of the address
 * [host] resolves to (stubs/hosts; sstp-peer.example is on the test network of stubs/test-network.sh),
 * with its own self-signed certificate for [host], made afresh by [keytoolTls] (so no trust store knows it).
 * HTTP: a request whose line is not `SSTP_DUPLEX_POST <uri> HTTP/1.1` gets 400 and is closed
 * ([requestLines] keeps what came); otherwise 200 and the SSTP packets follow: CALL_CONNECT_REQUEST
 * gets CALL_CONNECT_ACK with a Crypto Binding Request (SHA-1 and SHA-256, a fresh nonce), data
 * packets carry PPP frames to and from a [PppPeer], ECHO_REQUEST gets ECHO_RESPONSE, CALL_DISCONNECT
 * gets CALL_DISCONNECT_ACK. The Crypto Binding in CALL_CONNECTED is taken without checking it.
 */
class SstpPeer(
    username: String,
    password: String,
    address: Inet4Address,
    dns: List<Inet4Address>,
    gateway: Inet4Address,
    host: String,
    port: Int = 0,
) : Closeable {
    private val server: SSLServerSocket = keytoolTls(host, listOf(host)).serverSocketFactory
        .createServerSocket(port, 5, InetAddress.getByName(host)) as SSLServerSocket
    private val pppFactory = { out: OutputStream -> PppPeer(username, password, address, dns, gateway) { packet(out, false, it) } }

    val port: Int get() = server.localPort
    val requestLines = java.util.concurrent.CopyOnWriteArrayList<String>()

    private val acceptor = thread(isDaemon = true, name = "sstp-peer") {
        while (!server.isClosed) {
            val socket = runCatching { server.accept() }.getOrNull() ?: break
            runCatching { socket.use(::serve) }
        }
    }

    private fun serve(socket: Socket) {
        socket.soTimeout = 30_000
        val input = socket.getInputStream()
        val out = socket.getOutputStream()
        val header = StringBuilder()
        while (!header.endsWith("\r\n\r\n") && header.length < 8192) {
            val b = input.read()
            if (b < 0) return
            header.append(b.toChar())
        }
        val requestLine = header.toString().substringBefore("\r\n")
        requestLines += requestLine
        val parts = requestLine.split(' ')
        if (parts.size != 3 || parts[0] != "SSTP_DUPLEX_POST" || parts[2] != "HTTP/1.1") {
            out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        out.write("HTTP/1.1 200 OK\r\nContent-Length: 18446744073709551615\r\nServer: peer\r\n\r\n".toByteArray())
        val ppp = pppFactory(out)
        while (true) {
            val packet = read(input) ?: return
            if (packet[1].toInt() and 1 == 0) { ppp.onFrame(packet.copyOfRange(4, packet.size)); continue }
            when (u16(packet, 4)) {
                CALL_CONNECT_REQUEST -> {
                    val nonce = ByteArray(32).also(SecureRandom()::nextBytes)
                    // Crypto Binding Request attribute: reserved, id 4, length 40, reserved 3, hash bitmask, nonce.
                    control(out, CALL_CONNECT_ACK, byteArrayOf(0, 4) + short(40) + byteArrayOf(0, 0, 0, 3) + nonce)
                }
                ECHO_REQUEST -> control(out, ECHO_RESPONSE)
                CALL_DISCONNECT -> { control(out, CALL_DISCONNECT_ACK); return }
            }
        }
    }

    private fun read(input: InputStream): ByteArray? {
        val head = input.readNBytes(4)
        if (head.size < 4) return null
        val length = u16(head, 2) and 0x0FFF
        if (length < 4) return null
        val body = input.readNBytes(length - 4)
        return if (body.size < length - 4) null else head + body
    }

    private fun control(out: OutputStream, type: Int, attribute: ByteArray? = null) {
        val count = if (attribute == null) 0 else 1
        packet(out, true, short(type) + short(count) + (attribute ?: ByteArray(0)))
    }

    private fun packet(out: OutputStream, control: Boolean, body: ByteArray) = synchronized(out) {
        out.write(byteArrayOf(0x10, if (control) 1 else 0) + short(4 + body.size) + body)
        out.flush()
    }

    override fun close() {
        server.close()
        acceptor.join(2000)
    }

    private companion object {
        const val CALL_CONNECT_REQUEST = 1
        const val CALL_CONNECT_ACK = 2
        const val CALL_DISCONNECT = 6
        const val CALL_DISCONNECT_ACK = 7
        const val ECHO_REQUEST = 8
        const val ECHO_RESPONSE = 9
    }
}
