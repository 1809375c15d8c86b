package ru.valrorix.rpmobile.stubs
// Stand-in for the server side of PPP in an L2TP or SSTP VPN server (RFC 1661, 1332, 2759); test class path only.

import java.net.Inet4Address
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.MD4Digest

/**
 * The authenticator's half of a PPP link, shared by [L2tpPeer] and [SstpPeer], which hand it each
 * PPP frame they receive ([onFrame]) and send on what it gives to [send]. It asks for MS-CHAPv2 in
 * LCP, checks the NT-Response against [password] (RFC 2759), assigns [address] and [dns] in IPCP
 * (Configure-Nak), answers LCP Echo and Terminate, and sends each IPv4 packet from that address back
 * with source and destination swapped, so the sender receives it addressed to itself (a packet
 * from any other source is dropped, so what comes back is not echoed again).
 * Frames go out with address/control FF 03, as RFC 1661 allows.
 */
class PppPeer(
    private val username: String,
    private val password: String,
    private val address: Inet4Address,
    private val dns: List<Inet4Address>,
    private val gateway: Inet4Address,
    private val send: (ByteArray) -> Unit,
) {
    private val random = SecureRandom()
    private val magic = random.nextInt()
    private val challenge = ByteArray(16).also(random::nextBytes)
    private var lcpRequestAcked = false
    private var clientLcpAcked = false
    private var challengeSent = false

    @Volatile var authenticated = false
        private set

    @Volatile var ipPacketsEchoed = 0
        private set

    fun onFrame(frame: ByteArray) {
        var offset = if (frame.size >= 2 && frame[0] == 0xFF.toByte() && frame[1] == 0x03.toByte()) 2 else 0
        if (frame.size < offset + 2) return
        val protocol = if (frame[offset].toInt() and 1 == 1) frame[offset++].toInt() and 0xFF
        else u16(frame, offset).also { offset += 2 }
        val payload = frame.copyOfRange(offset, frame.size)
        when (protocol) {
            LCP -> onLcp(payload)
            CHAP -> onChap(payload)
            IPCP -> onIpcp(payload)
            // Only packets from the address it assigned, as a server's anti-spoofing check does.
            IPV4 -> if (authenticated && payload.size >= 20 && payload.copyOfRange(12, 16).contentEquals(address.address)) {
                val reply = payload.copyOf()
                payload.copyInto(reply, 12, 16, 20)
                payload.copyInto(reply, 16, 12, 16)
                ipPacketsEchoed++
                frame(IPV4, reply)
            }
        }
    }

    private fun onLcp(packet: ByteArray) {
        if (packet.size < 4) return
        val id = packet[1].toInt() and 0xFF
        val data = packet.copyOfRange(4, minOf(u16(packet, 2), packet.size))
        when (packet[0].toInt()) {
            1 -> { // Configure-Request: MRU, ACCM, Magic-Number are taken, anything else rejected
                val rejected = options(data).filter { it[0].toInt() !in listOf(1, 2, 5) }
                if (rejected.isNotEmpty()) {
                    control(LCP, 4, id, rejected.reduce(ByteArray::plus))
                    return
                }
                control(LCP, 2, id, data)
                clientLcpAcked = true
                if (!lcpRequestAcked) {
                    control(LCP, 1, 1, option(3, byteArrayOf(0xC2.toByte(), 0x23, 0x81.toByte())) + option(5, int(magic)))
                }
                maybeChallenge()
            }
            2 -> { lcpRequestAcked = true; maybeChallenge() } // Configure-Ack
            5 -> control(LCP, 6, id, ByteArray(0)) // Terminate-Request
            9 -> control(LCP, 10, id, int(magic)) // Echo-Request
        }
    }

    private fun maybeChallenge() {
        if (!lcpRequestAcked || !clientLcpAcked || challengeSent) return
        challengeSent = true
        control(CHAP, 1, 1, byteArrayOf(16) + challenge + NAME)
    }

    private fun onChap(packet: ByteArray) {
        // Response: value size 49 = peer challenge 16, reserved 8, NT-Response 24, flags 1; then the name.
        if (packet.size < 5 + 49 || packet[0].toInt() != 2 || packet[4].toInt() != 49) return
        val id = packet[1].toInt() and 0xFF
        val peerChallenge = packet.copyOfRange(5, 21)
        val ntResponse = packet.copyOfRange(29, 53)
        val name = String(packet.copyOfRange(54, minOf(u16(packet, 2), packet.size)), Charsets.UTF_8)
        val challengeHash = sha1(peerChallenge, challenge, name.toByteArray(Charsets.UTF_8)).copyOf(8)
        val passwordHash = md4(password.toByteArray(Charsets.UTF_16LE))
        val expected = (0 until 3).fold(ByteArray(0)) { acc, i ->
            acc + des(passwordHash.copyOf(21).copyOfRange(i * 7, i * 7 + 7), challengeHash)
        }
        if (name != username || !MessageDigest.isEqual(expected, ntResponse)) {
            control(CHAP, 4, id, "E=691 R=0 C=${hex(challenge)} V=3 M=Authentication failure".toByteArray())
            return
        }
        val digest = sha1(sha1(md4(passwordHash), ntResponse, MAGIC1), challengeHash, MAGIC2)
        authenticated = true
        control(CHAP, 3, id, "S=${hex(digest)} M=Welcome".toByteArray())
        control(IPCP, 1, 1, option(3, gateway.address))
    }

    private fun onIpcp(packet: ByteArray) {
        if (packet.size < 4 || !authenticated || packet[0].toInt() != 1) return // only Configure-Request
        val id = packet[1].toInt() and 0xFF
        val requested = options(packet.copyOfRange(4, minOf(u16(packet, 2), packet.size)))
        val wanted = mapOf(3 to address, 0x81 to dns.getOrNull(0), 0x83 to dns.getOrNull(1))
        val rejected = requested.filter { wanted[it[0].toInt() and 0xFF] == null }
        val naked = requested.filter { it !in rejected }.filterNot { it.copyOfRange(2, it.size).contentEquals(wanted[it[0].toInt() and 0xFF]!!.address) }
        when {
            rejected.isNotEmpty() -> control(IPCP, 4, id, rejected.reduce(ByteArray::plus))
            naked.isNotEmpty() -> control(IPCP, 3, id, naked.map { option(it[0].toInt() and 0xFF, wanted[it[0].toInt() and 0xFF]!!.address) }.reduce(ByteArray::plus))
            else -> control(IPCP, 2, id, requested.fold(ByteArray(0), ByteArray::plus))
        }
    }

    private fun control(protocol: Int, code: Int, id: Int, data: ByteArray) =
        frame(protocol, byteArrayOf(code.toByte(), id.toByte()) + short(4 + data.size) + data)

    private fun frame(protocol: Int, payload: ByteArray) = send(byteArrayOf(0xFF.toByte(), 0x03) + short(protocol) + payload)

    private fun options(data: ByteArray): List<ByteArray> {
        val result = mutableListOf<ByteArray>()
        var offset = 0
        while (offset + 2 <= data.size) {
            val length = data[offset + 1].toInt() and 0xFF
            if (length < 2 || offset + length > data.size) break
            result += data.copyOfRange(offset, offset + length)
            offset += length
        }
        return result
    }

    private fun option(type: Int, data: ByteArray) = byteArrayOf(type.toByte(), (data.size + 2).toByte()) + data

    private fun sha1(vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-1").apply { parts.forEach(::update) }.digest()

    private fun md4(data: ByteArray): ByteArray =
        ByteArray(16).also { MD4Digest().apply { update(data, 0, data.size); doFinal(it, 0) } }

    /** DES with a 56-bit key spread over 8 bytes (parity bits left 0, DES ignores them). */
    private fun des(key7: ByteArray, data: ByteArray): ByteArray {
        val bits = key7.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
        val key = ByteArray(8) { i -> ((bits ushr (49 - 7 * i)) and 0x7F).toInt().shl(1).toByte() }
        return Cipher.getInstance("DES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES")) }.doFinal(data)
    }

    private fun hex(data: ByteArray) = data.joinToString("") { "%02X".format(it) }

    private companion object {
        const val LCP = 0xC021
        const val CHAP = 0xC223
        const val IPCP = 0x8021
        const val IPV4 = 0x0021
        val NAME = "peer".toByteArray()
        val MAGIC1 = "Magic server to client signing constant".toByteArray()
        val MAGIC2 = "Pad to make it do more than one iteration".toByteArray()
    }
}

// Big-endian fields, for the peers' packets (PPP, L2TP, SSTP).
internal fun u16(data: ByteArray, offset: Int) = ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
internal fun short(value: Int) = byteArrayOf((value shr 8).toByte(), value.toByte())
internal fun int(value: Int) = short(value ushr 16) + short(value)
