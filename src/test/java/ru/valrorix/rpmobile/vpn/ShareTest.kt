package ru.valrorix.rpmobile.vpn

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.stubs.DeviceRule
import ru.valrorix.rpmobile.stubs.ShadowVpnServiceBuilder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class ShareTest {
    @get:Rule(order = 0) val device = DeviceRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val loopback = InetAddress.getLoopbackAddress()
    private val target = ShareTarget("192.168.49.1", 1080, "pass1234", "0123456789abcdef")

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun linkDecodesBackAndForeignTextIsNull() {
        assertEquals(target, ShareLink.decode(ShareLink.encode(target)))
        assertNull(ShareLink.decode("https://example.com/share?host=1.2.3.4&port=1080"))
        assertNull(ShareLink.decode("просто текст"))
    }

    @Test
    fun beaconVerifiesOnlyWithTheGatewayPassword() {
        val beacon = ShareLink.decode(ShareLink.encode(ShareLink.signBeacon(target, "pass1234")))!!
        assertEquals("", beacon.password)
        assertTrue(ShareLink.verifyBeacon(beacon, "pass1234"))
        assertFalse(ShareLink.verifyBeacon(beacon, "other"))
    }

    @Test
    fun gatewayAcceptsAnAuthenticatedConnect() {
        ShareState.port = ServerSocket(0).use { it.localPort }
        ShareService.start(app)
        val service = Robolectric.buildService(ShareService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertTrue(ShareState.running)
        val pass = SecretStore(app).ensureSharePassword().toByteArray()
        ServerSocket(0, 1, loopback).use { destination ->
            Socket(loopback, ShareState.port).use { socket ->
                val out = socket.getOutputStream()
                val input = DataInputStream(socket.getInputStream())
                out.write(byteArrayOf(5, 1, 2))
                out.write(byteArrayOf(1, 8) + "rpmobile".toByteArray() + byteArrayOf(pass.size.toByte()) + pass)
                val port = destination.localPort
                out.write(byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
                val reply = ByteArray(2 + 2 + 10).also { input.readFully(it) }
                assertEquals(listOf<Byte>(5, 2, 1, 0, 5, 0), reply.take(6))
                assertEquals(1, ShareState.clients)
            }
        }
        service.destroy()
        assertFalse(ShareState.running)
        ShareState.port = Socks5Server.DEFAULT_PORT
    }

    @Test
    fun discoveryHandsOnABeacon() {
        val found = mutableListOf<ShareTarget>()
        val discovery = ShareDiscovery { found += it }
        discovery.start()
        val beacon = ShareLink.encode(ShareLink.signBeacon(target, "pass1234")).toByteArray()
        DatagramSocket().use { it.send(DatagramPacket(beacon, beacon.size, loopback, ShareDiscovery.PORT)) }
        waitFor { found.isNotEmpty() }
        discovery.stop()
        assertEquals(listOf(ShareLink.signBeacon(target, "pass1234")), found)
    }

    @Test
    fun clientWithAWrongPasswordEndsInError() {
        val gateway = Socks5Server(ShareService.USERNAME, "right").apply { start(0) }
        ShareClientState.error = null
        ShareClientService.start(app, "127.0.0.1", gateway.port, "wrong")
        Robolectric.buildService(ShareClientService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor { ShareClientState.error != null }
        gateway.stop()
        assertEquals("Шлюз не принял пароль", ShareClientState.error)
        assertFalse(ShareClientState.connected)
    }
}
