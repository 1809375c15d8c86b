/*
 * Runs two EspTransport ends over loopback UDP with a relay socket between them, so the test can
 * capture each ESP datagram and forward it, alter it or send it twice. The client sends through
 * sendUdp to the relay's port. The started peer puts each accepted payload on a queue and writes
 * the reason for each dropped datagram to a log. The round trip, tamper and replay steps run once
 * for each listed transform.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Collections
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class EspTransportTest {
    private val loopback = InetAddress.getByName("127.0.0.1") as Inet4Address

    /** Client -> relay socket -> peer transport with the mirrored SA, for AES-128 and 3DES. */
    @Test
    fun packetsRoundTripAndRepeatedOrTamperedOnesAreDropped() {
        // Each pair is a transform id and an encryption key length in bytes: 16 for AES-128 and 24
        // for 3DES, as the test comment names them.
        for ((transform, keyLength) in listOf(12 to 16, 3 to 24)) {
            val encOut = randomBytes(keyLength); val authOut = randomBytes(20)
            val encIn = randomBytes(keyLength); val authIn = randomBytes(20)
            // The timeout makes a missing datagram fail the test after 5 s instead of blocking it.
            val relay = DatagramSocket(0, loopback).apply { soTimeout = 5000 }
            val peerSocket = DatagramSocket(0, loopback)
            val clientSocket = DatagramSocket(0, loopback)
            val client = EspTransport(clientSocket, loopback,
                EspSa(0x1111, 0x2222, encIn, authIn, encOut, authOut, transform, 2, relay.localPort), {}, {})
            val received = LinkedBlockingQueue<ByteArray>()
            val log = Collections.synchronizedList(mutableListOf<String>())
            // The peer's SA swaps the two ids and the in and out key pairs of the client's SA. It
            // targets the client socket's port, while the client targets the relay.
            val peer = EspTransport(peerSocket, loopback,
                EspSa(0x2222, 0x1111, encOut, authOut, encIn, authIn, transform, 2, clientSocket.localPort),
                { received.add(it) }, {}, { log.add(it) })
            peer.start()
            try {
                val first = "first L2TP frame".toByteArray()
                client.sendUdp(first)
                val packet = DatagramPacket(ByteArray(2048), 2048).also { relay.receive(it) }
                val esp = packet.data.copyOf(packet.length)
                // Every datagram reaches the peer only through this relay send, which lets the
                // test choose what the peer sees.
                val forward = { data: ByteArray -> relay.send(DatagramPacket(data, data.size, loopback, peerSocket.localPort)) }
                forward(esp)
                assertArrayEquals(first, received.poll(5, TimeUnit.SECONDS))

                val second = ByteArray(100) { it.toByte() }
                client.sendUdp(second)
                relay.receive(packet)
                val esp2 = packet.data.copyOf(packet.length)
                // Flips the lowest bit of the byte 20 from the end, so this copy must be refused
                // with an HMAC error.
                forward(esp2.copyOf().also { it[esp2.size - 20] = (it[esp2.size - 20].toInt() xor 1).toByte() })
                forward(esp)  // the first datagram again, as a network may deliver it twice: dropped
                // The genuine second datagram arrives after both refused ones and must still be
                // delivered.
                forward(esp2)
                assertArrayEquals(second, received.poll(5, TimeUnit.SECONDS))
                // The log must show one HMAC refusal and one repeated-sequence refusal.
                assertTrue(log.toString(), log.any { "неверный HMAC" in it } && log.any { "повторный seq" in it })
            } finally {
                // Only the peer was started, so the client side needs just its socket closed.
                peer.stop(); clientSocket.close(); relay.close()
            }
        }
    }
}
