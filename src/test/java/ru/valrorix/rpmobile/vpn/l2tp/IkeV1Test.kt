/*
 * Builds the first IKEv1 main-mode message with IkeV1Session and parses it back with
 * parseIkeMessage, parsePayloads and parsePhaseOneSa. It checks the header fields, the payload
 * order, a fixed second payload and the transform the proposal selects. It also checks that a
 * message cut short is refused.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress

class IkeV1Test {
    private val loopback = InetAddress.getByName("127.0.0.1") as Inet4Address

    @Test
    fun mainModeMessageOneParsesBackToItsProposal() {
        val sockets = listOf(DatagramSocket(0, loopback), DatagramSocket(0, loopback))
        // The session needs two sockets and addresses to be built, but building message one sends
        // nothing, so the sockets are closed before parsing.
        val raw = IkeV1Session(sockets[0], sockets[1], loopback, loopback, "psk") {}.buildPhaseOneMessage1()
        sockets.forEach { it.close() }
        val message = parseIkeMessage(raw)
        assertEquals(0x10, message.version)
        assertEquals(2, message.exchange)
        // Message one carries no responder cookie yet, so all eight bytes are zero.
        assertArrayEquals(ByteArray(8), message.responderCookies)
        val payloads = parsePayloads(message.body, message.nextPayload)
        // Exactly two payloads, in this order. The first is parsed as the proposal below, and the
        // second is compared byte for byte.
        assertEquals(listOf(1, 13), payloads.map { it.first })
        assertArrayEquals(hexToBytes("4a131c81070358455c5728f20e95452f"), payloads[1].second)
        // The first transform (AES, SHA-1, PSK, MODP2048) is the one taken.
        assertEquals(PhaseOneSelection(7, 2, 1, 14), parsePhaseOneSa(payloads[0].second))
        // A header length beyond the received bytes is refused.
        assertThrows(IkeException::class.java) { parseIkeMessage(raw.copyOf(raw.size - 1)) }
    }
}
