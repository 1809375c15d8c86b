/*
 * Tests ShareLink, which encodes a ShareTarget as text and decodes it back, and ShareDiscovery,
 * which receives beacons over UDP. A beacon is a target passed through signBeacon with the gateway
 * password and then encoded. verifyBeacon accepts it only with that password, and discovery hands
 * each received beacon to its callback.
 */
package ru.valrorix.rpmobile.vpn

import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private val target = ShareTarget("192.168.49.1", 1080, "pass1234", "0123456789abcdef")

    /**
     * Idles the main looper between checks so callbacks posted there can run. After 5 s it returns
     * without failing and leaves the assertion to the caller.
     */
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
        // decode returns null for any text that is not one of its links, including a URL with host
        // and port query fields.
        assertNull(ShareLink.decode("https://example.com/share?host=1.2.3.4&port=1080"))
        assertNull(ShareLink.decode("просто текст"))
    }

    @Test
    fun beaconVerifiesOnlyWithTheGatewayPassword() {
        val beacon = ShareLink.decode(ShareLink.encode(ShareLink.signBeacon(target, "pass1234")))!!
        // signBeacon leaves the password empty, yet verifyBeacon still tells the right gateway
        // password from a wrong one.
        assertEquals("", beacon.password)
        assertTrue(ShareLink.verifyBeacon(beacon, "pass1234"))
        assertFalse(ShareLink.verifyBeacon(beacon, "other"))
    }

    @Test
    fun discoveryHandsOnABeacon() {
        val found = mutableListOf<ShareTarget>()
        val discovery = ShareDiscovery { found += it }
        discovery.start()
        val beacon = ShareLink.encode(ShareLink.signBeacon(target, "pass1234")).toByteArray()
        // The datagram is sent to loopback on the fixed ShareDiscovery.PORT, where the started
        // discovery is listening.
        DatagramSocket().use { it.send(DatagramPacket(beacon, beacon.size, loopback, ShareDiscovery.PORT)) }
        waitFor { found.isNotEmpty() }
        discovery.stop()
        // found must hold exactly one target, equal to the signed beacon rather than to the
        // original target.
        assertEquals(listOf(ShareLink.signBeacon(target, "pass1234")), found)
    }
}
