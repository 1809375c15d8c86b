package ru.valrorix.rpmobile.vpn
// Stand-in for the native tun2socks engine (libtun2socks.so, not to be had here); test class path
// only, where it takes the place of the app's JNI object of the same name.

import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Opens the SOCKS5 session to the gateway, authenticates with username/password and asks for a
 * UDP ASSOCIATE (the way DNS goes), then holds that control connection until [stop] or until the
 * gateway closes it. It relays no packets: the TUN descriptor is not read.
 */
object Tun2Socks {
    const val STOPPED = 0
    const val UNREACHABLE = 1
    const val AUTH_FAILED = 2
    const val BROKEN = 3

    @Volatile private var session: Socket? = null

    fun run(tunFd: Int, mtu: Int, socksHost: String, socksPort: Int, username: String, password: String, dnsServer: String): Int {
        val socket = Socket()
        session = socket
        socket.use {
            try {
                socket.connect(InetSocketAddress(socksHost, socksPort), 5_000)
            } catch (_: IOException) {
                return if (session == null) STOPPED else UNREACHABLE
            }
            try {
                val out = socket.getOutputStream()
                val input = DataInputStream(socket.getInputStream())
                val reply = ByteArray(2)
                out.write(byteArrayOf(5, 1, 2)) // SOCKS5, one method: username/password
                input.readFully(reply)
                if (reply[1] != 2.toByte()) return AUTH_FAILED
                val user = username.toByteArray()
                val pass = password.toByteArray()
                out.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
                input.readFully(reply)
                if (reply[1] != 0.toByte()) return AUTH_FAILED
                out.write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0)) // UDP ASSOCIATE
                input.readFully(reply)
                if (reply[1] != 0.toByte()) return BROKEN
                while (input.read() >= 0) Unit
            } catch (_: IOException) {
            }
            return if (session == null) STOPPED else BROKEN
        }
    }

    fun stop() {
        val socket = session
        session = null
        runCatching { socket?.close() }
    }
}
