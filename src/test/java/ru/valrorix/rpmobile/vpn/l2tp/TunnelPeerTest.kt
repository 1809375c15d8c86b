package ru.valrorix.rpmobile.vpn.l2tp

import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.valrorix.rpmobile.stubs.L2tpPeer
import ru.valrorix.rpmobile.stubs.SstpPeer

/** L2tpTunnel (plain L2TP) and SstpSession against the loopback peers in stubs/, and PppSession's CHAP-MD5 answer. */
class TunnelPeerTest {
    private val address = InetAddress.getByName("10.9.0.2") as Inet4Address
    private val gateway = InetAddress.getByName("10.9.0.1") as Inet4Address
    private val dns = listOf(InetAddress.getByName("10.9.0.53") as Inet4Address)

    private class Recorder : TunnelListener {
        val up = LinkedBlockingQueue<Pair<Inet4Address, List<Inet4Address>>>()
        val packets = LinkedBlockingQueue<ByteArray>()
        val failures = LinkedBlockingQueue<String>()
        val certificates = LinkedBlockingQueue<ServerCertificate>()
        override fun onTunnelUp(assignedIp: Inet4Address, dns: List<Inet4Address>) { up += assignedIp to dns }
        override fun onIpPacket(packet: ByteArray) { packets += packet }
        override fun onFailure(message: String) { failures += message }
        override fun onCertificateFailure(certificate: ServerCertificate, message: String) { certificates += certificate }
    }

    private fun l2tp(password: String, listener: TunnelListener) = L2tpTunnel(
        "user", password, psk = "", serverIps = InetAddress.getAllByName(HOST).filterIsInstance<Inet4Address>(),
        localIpFor = { it }, protect = { true }, useIpsec = false, listener = listener, log = {},
    )

    @Test
    fun plainL2tpComesUpWithThePeersAddressAndCarriesPacketsBothWays() {
        L2tpPeer("user", "s3cret", address, dns, gateway, HOST).use { peer ->
            val listener = Recorder()
            val tunnel = l2tp("s3cret", listener).apply { start() }
            try {
                assertEquals(address to dns, listener.up.poll(20, TimeUnit.SECONDS))
                // IPv4 header (20 bytes, UDP) from the tunnel address to 10.9.0.7, then a payload.
                val packet = byteArrayOf(0x45, 0, 0, 24, 0, 1, 0, 0, 64, 17, 0, 0) + address.address +
                    InetAddress.getByName("10.9.0.7").address + "ping".toByteArray()
                tunnel.sendIpPacket(packet)
                val back = listener.packets.poll(10, TimeUnit.SECONDS)!!
                assertArrayEquals(address.address, back.copyOfRange(16, 20))
                assertEquals("ping", String(back.copyOfRange(20, 24)))
            } finally {
                tunnel.stop()
            }
            assertTrue(waitFor { peer.closedByClient })
        }
    }

    @Test
    fun aWrongPasswordEndsInTheCredentialsError() {
        L2tpPeer("user", "s3cret", address, dns, gateway, HOST).use {
            val listener = Recorder()
            val tunnel = l2tp("wrong", listener).apply { start() }
            try {
                assertTrue(listener.failures.poll(20, TimeUnit.SECONDS)!!.startsWith("PPP: неверный логин или пароль"))
                assertNull(listener.up.poll())
            } finally {
                tunnel.stop()
            }
        }
    }

    /**
     * SstpSession drops loopback addresses of the server name before it opens TLS, so against the
     * peer on loopback it ends there: a plain failure, no certificate offered, nothing reaches the peer.
     */
    @Test
    fun sstpToThePeersLoopbackNameEndsBeforeTls() {
        SstpPeer("user", "s3cret", address, dns, gateway, HOST).use { peer ->
            val listener = Recorder()
            val session = SstpSession(HOST, peer.port, "user", "s3cret", protect = { true }, listener = listener, log = {})
            session.start()
            try {
                listener.failures.poll(10, TimeUnit.SECONDS)!!
                assertNull(listener.certificates.poll())
                assertTrue(peer.requestLines.isEmpty())
            } finally {
                session.stop()
            }
        }
    }

    /** A CHAP-MD5 server (RFC 1994) may send a challenge of any length: the response hashes all of it. */
    @Test
    fun chapMd5AnswersOverTheWholeChallenge() {
        val sent = mutableListOf<ByteArray>()
        val ppp = PppSession("user", "s3cret", { sent += it }, {}, { _, _ -> }, {}, {})
        // LCP Configure-Request with Authentication-Protocol CHAP, algorithm 5 (MD5).
        ppp.onFrame(byteArrayOf(-1, 3, 0xC0.toByte(), 0x21, 1, 1, 0, 9, 3, 5, 0xC2.toByte(), 0x23, 5))
        val challenge = ByteArray(32) { it.toByte() }
        ppp.onFrame(byteArrayOf(-1, 3, 0xC2.toByte(), 0x23, 1, 7, 0, 37, 32) + challenge)
        // The Response: FF 03 C2 23, code, id, length, value size, then the 16-byte value.
        assertArrayEquals(Crypto.md5(byteArrayOf(7) + "s3cret".toByteArray() + challenge), sent.last().copyOfRange(9, 25))
    }

    private fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return condition()
    }

    private companion object {
        /** The peers' name in stubs/hosts (a loopback address). */
        const val HOST = "vpn-peer.example"
    }
}
