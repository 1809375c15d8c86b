/*
 * Checks Socks5Server with a raw socket client. A wrong password is refused at the login step, and
 * a correct one lets a connect request reach a loopback echo server and relay bytes both ways. The
 * server is started on port 0 and reached through its port property. stop and the echo socket's
 * close run in finally.
 */
package ru.valrorix.rpmobile.vpn

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class Socks5ServerTest {
    /**
     * Sends the greeting and requires the two-byte reply 5, 2. It then sends the user and the
     * password, each preceded by a length byte, and returns the second reply byte. The test
     * expects 1 for the wrong password and 0 for the right one.
     */
    private fun greet(socket: Socket, user: String, pass: String): Int {
        val out = socket.getOutputStream()
        val input = DataInputStream(socket.getInputStream())
        out.write(byteArrayOf(5, 1, 2))
        assertArrayEquals(byteArrayOf(5, 2), ByteArray(2).also(input::readFully))
        out.write(byteArrayOf(1, user.length.toByte()) + user.toByteArray() + byteArrayOf(pass.length.toByte()) + pass.toByteArray())
        return ByteArray(2).also(input::readFully)[1].toInt()
    }

    @Test
    fun relaysAnAuthenticatedConnectAndRefusesAWrongPassword() {
        val echo = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // The echo server accepts a single connection and copies its input back to its output
        // until the stream ends.
        thread(isDaemon = true) { echo.accept().use { it.getInputStream().copyTo(it.getOutputStream()) } }
        val server = Socks5Server("rpmobile", "s3cret")
        server.start(0)
        try {
            Socket(InetAddress.getLoopbackAddress(), server.port).use { socket ->
                assertEquals(1, greet(socket, "rpmobile", "wrong"))
            }
            Socket(InetAddress.getLoopbackAddress(), server.port).use { socket ->
                assertEquals(0, greet(socket, "rpmobile", "s3cret"))
                val out = socket.getOutputStream()
                val input = DataInputStream(socket.getInputStream())
                out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (echo.localPort shr 8).toByte(), echo.localPort.toByte()))
                // The reply is read as 10 bytes, and its second byte must be 0 before any data is
                // relayed.
                val reply = ByteArray(10).also(input::readFully)
                assertEquals(0, reply[1].toInt())
                out.write("ping".toByteArray())
                assertEquals("ping", String(ByteArray(4).also(input::readFully)))
            }
        } finally {
            server.stop()
            echo.close()
        }
    }
}
