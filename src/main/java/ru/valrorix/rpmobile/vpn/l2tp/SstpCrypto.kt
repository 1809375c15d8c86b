/*
 * Builds an SSTP Call Connected packet that carries a Crypto Binding attribute. A hash protocol is
 * picked from the server's bitmask, the certificate is hashed, a MAC key is derived from the HLAK,
 * and an HMAC over the packet is written into it. The same protocol value flows through every step
 * so that the hash and key sizes match.
 */
package ru.valrorix.rpmobile.vpn.l2tp

object SstpCrypto {
    const val HASH_SHA1 = 1

    const val HASH_SHA256 = 2

    private const val CRYPTO_BINDING_ATTRIBUTE_SIZE = 104

    private const val CERT_HASH_OFFSET = 48

    private const val COMPOUND_MAC_OFFSET = 80

    private const val CALL_CONNECTED_SIZE = 112

    private val CMK_SEED = "SSTP inner method derived CMK".toByteArray(Charsets.US_ASCII)

    /** Предпочитает SHA-256, иначе SHA-1. */
    fun chooseHashProtocol(hashProtocolBitmask: Int): Int = when {
        // With bitmask 3, SHA-256 wins because it is checked first; a bitmask of 0 throws.
        hashProtocolBitmask and HASH_SHA256 != 0 -> HASH_SHA256
        hashProtocolBitmask and HASH_SHA1 != 0 -> HASH_SHA1
        else -> throw IllegalArgumentException("Сервер не предложил ни одного хеша для Crypto Binding")
    }

    fun hashName(hashProtocol: Int): String = when (hashProtocol) {
        HASH_SHA1 -> "SHA1"
        HASH_SHA256 -> "SHA256"
        else -> "?"
    }

    /** Cert Hash: SHA-256 или SHA-1 от DER-сертификата. */
    fun certificateHash(certificateDer: ByteArray, hashProtocol: Int): ByteArray = when (hashProtocol) {
        HASH_SHA256 -> Crypto.sha256(certificateDer)
        HASH_SHA1 -> Crypto.sha1(certificateDer)
        else -> throw IllegalArgumentException("Неизвестный хеш сертификата: $hashProtocol")
    }

    /** CMK = PRF+(HLAK, "SSTP inner method derived CMK"); first 20/32 octets. */
    fun compoundMacKey(hlak: ByteArray, hashProtocol: Int): ByteArray {
        require(hlak.size == 32) { "HLAK must be 32 bytes" }
        return when (hashProtocol) {
            // The key length equals the HMAC output size: 32 bytes for SHA-256 and 20 for SHA-1.
            HASH_SHA256 -> Crypto.prfPlusIkev2("HmacSHA256", hlak, CMK_SEED, 32)
            HASH_SHA1 -> Crypto.prfPlusIkev2("HmacSHA1", hlak, CMK_SEED, 20)
            else -> throw IllegalArgumentException("Неизвестный хеш Crypto Binding: $hashProtocol")
        }
    }

    /** Полный SSTP Call Connected control-пакет с атрибутом Crypto Binding. */
    fun buildCallConnected(
        nonce: ByteArray,
        hashProtocol: Int,
        certificateDer: ByteArray,
        hlak: ByteArray,
    ): ByteArray {
        require(nonce.size == 32) { "SSTP nonce must be 32 bytes" }
        val certHash = certificateHash(certificateDer, hashProtocol)
        // The 112 bytes are an 8-byte header plus the 104-byte attribute. The nonce fills bytes
        // 16–47, the certificate hash starts at 48 and the MAC at 80, so a 20-byte SHA-1 value
        // leaves the rest of its slot zero.
        val data = ByteArray(CALL_CONNECTED_SIZE)
        data[0] = 16
        data[1] = 1
        writeU16(data, 2, CALL_CONNECTED_SIZE)
        writeU16(data, 4, 4)
        writeU16(data, 6, 1)
        data[8] = 0
        data[9] = 3
        writeU16(data, 10, CRYPTO_BINDING_ATTRIBUTE_SIZE)
        data[12] = 0
        data[13] = 0
        data[14] = 0
        data[15] = hashProtocol.toByte()
        nonce.copyInto(data, 16)
        certHash.copyInto(data, CERT_HASH_OFFSET)
        val cmk = compoundMacKey(hlak, hashProtocol)
        // The MAC is computed while its own slot is still zero, so it must run before the copy
        // below.
        val mac = if (hashProtocol == HASH_SHA256) Crypto.hmac("HmacSHA256", cmk, data)
        else Crypto.hmac("HmacSHA1", cmk, data)
        mac.copyInto(data, COMPOUND_MAC_OFFSET)
        return data
    }

    private fun writeU16(target: ByteArray, offset: Int, value: Int) {
        // Writes big-endian, so 112 becomes 0x00, 0x70.
        target[offset] = ((value ushr 8) and 0xFF).toByte()
        target[offset + 1] = (value and 0xFF).toByte()
    }
}
