/*
 * Builds CHAP Response packets for MS-CHAPv2 and MD5-CHAP and derives the MS-CHAPv2 values around
 * them. challengeResponse turns the password's NT hash into an NT-Response, and responsePacket
 * wraps it with the peer challenge and username. authenticatorResponse yields the string the
 * server's Success message is checked against. keyMaterial derives 16-byte send and receive keys
 * from the same password and NT-Response through masterKey. The methods depend only on their
 * arguments.
 */
package ru.valrorix.rpmobile.vpn.l2tp

object MsChapV2 {
    private val MAGIC1 = "This is the MPPE Master Key".toByteArray(Charsets.US_ASCII)
    private val MAGIC2 =
        "On the client side, this is the send key; on the server side, it is the receive key.".toByteArray(Charsets.US_ASCII)
    private val MAGIC3 =
        "On the client side, this is the receive key; on the server side, it is the send key.".toByteArray(Charsets.US_ASCII)
    private val SERVER_MAGIC1 = "Magic server to client signing constant".toByteArray(Charsets.US_ASCII)
    private val SERVER_MAGIC2 = "Pad to make it do more than one iteration".toByteArray(Charsets.US_ASCII)

    /**
     * Encodes the password as UTF-16LE, two bytes per character with no byte-order mark, before
     * hashing.
     */
    fun ntPasswordHash(password: String): ByteArray = Crypto.md4(password.toByteArray(Charsets.UTF_16LE))

    fun passwordHashHash(password: String): ByteArray = Crypto.md4(ntPasswordHash(password))

    fun masterKey(password: String, ntResponse: ByteArray): ByteArray {
        // Any NT-Response size other than 24 throws IllegalArgumentException.
        require(ntResponse.size == 24) { "NT-Response must be 24 bytes" }
        val digest = Crypto.sha1(concat(passwordHashHash(password), ntResponse, MAGIC1))
        // Keeps the first 16 of the 20 SHA-1 bytes.
        return digest.copyOf(16)
    }

    fun keyMaterial(password: String, ntResponse: ByteArray): KeyMaterial {
        // The send key uses MAGIC2 and the receive key uses MAGIC3, which is the client-side
        // reading of those strings.
        val masterKey = masterKey(password, ntResponse)
        return KeyMaterial(
            sendKey = asymmetricStartKey(masterKey, MAGIC2),
            receiveKey = asymmetricStartKey(masterKey, MAGIC3),
        )
    }

    // SHA-1 over master key, 40 zero bytes, magic and 40 bytes of 0xf2, cut to 16 bytes
    private fun asymmetricStartKey(masterKey: ByteArray, magic: ByteArray): ByteArray {
        return Crypto.sha1(concat(masterKey, ByteArray(40), magic, ByteArray(40) { 0xf2.toByte() })).copyOf(16)
    }

    fun challengeResponse(
        peerChallenge: ByteArray,
        authenticatorChallenge: ByteArray,
        username: String,
        password: String,
    ): ByteArray {
        // Both challenges must be 16 bytes, otherwise IllegalArgumentException is thrown.
        require(peerChallenge.size == 16 && authenticatorChallenge.size == 16)
        // The 16-byte NT hash is padded with five zero bytes to 21 and split into three 7-byte DES
        // keys. Each key is applied to the 8-byte challenge hash, and the three results are
        // concatenated.
        val padded = ntPasswordHash(password).copyOf(21)
        val challengeHash = challengeHash(peerChallenge, authenticatorChallenge, username)
        return concat(
            Crypto.desEcb(padded.copyOfRange(0, 7), challengeHash),
            Crypto.desEcb(padded.copyOfRange(7, 14), challengeHash),
            Crypto.desEcb(padded.copyOfRange(14, 21), challengeHash),
        )
    }

    /**
     * When response is omitted, challengeResponse computes it from the other arguments.
     */
    fun responsePacket(
        identifier: Int,
        peerChallenge: ByteArray,
        authenticatorChallenge: ByteArray,
        username: String,
        password: String,
        response: ByteArray = challengeResponse(peerChallenge, authenticatorChallenge, username, password),
    ): ByteArray {
        // The value field is the 16-byte peer challenge, 8 zero reserved bytes, the response and a
        // zero flags byte. With a 24-byte response that is 49 bytes.
        val value = ByteWriter()
            .bytes(peerChallenge)
            .bytes(ByteArray(8))
            .bytes(response)
            .u8(0)
            .toByteArray()
        val name = username.toByteArray(Charsets.UTF_8)
        // Code 2, the identifier, then a length that counts the 4-byte header and the value-size
        // byte. For user "bob" and a 49-byte value the length is 5 + 49 + 3 = 57.
        return ByteWriter()
            .u8(2)
            .u8(identifier)
            .u16(5 + value.size + name.size)
            .u8(value.size)
            .bytes(value)
            .bytes(name)
            .toByteArray()
    }

    /**
     * RFC 2759 authenticator response, "S=" and the SHA-1 digest in hex, which the server's Success
     * message must start with: only a server that knows the password can compute it.
     */
    fun authenticatorResponse(
        password: String,
        ntResponse: ByteArray,
        peerChallenge: ByteArray,
        authenticatorChallenge: ByteArray,
        username: String,
    ): String {
        // The first digest binds the password-hash hash to the NT-Response. The second adds the
        // challenge hash, so the result also depends on both challenges and the username.
        val digest = Crypto.sha1(concat(passwordHashHash(password), ntResponse, SERVER_MAGIC1))
        return "S=" + Crypto.sha1(concat(digest, challengeHash(peerChallenge, authenticatorChallenge, username), SERVER_MAGIC2)).hex()
    }

    /**
     * Only the first 8 bytes of the SHA-1 digest over both challenges and the UTF-8 username are
     * kept.
     */
    private fun challengeHash(peerChallenge: ByteArray, authenticatorChallenge: ByteArray, username: String): ByteArray =
        Crypto.sha1(concat(peerChallenge, authenticatorChallenge, username.toByteArray(Charsets.UTF_8))).copyOf(8)

    fun md5ChapResponse(
        identifier: Int,
        password: String,
        challenge: ByteArray,
        username: String,
    ): ByteArray {
        // Digest over the identifier's low byte, the UTF-8 password and the challenge, in that
        // order.
        val value = Crypto.md5(concat(byteArrayOf(identifier.toByte()), password.toByteArray(Charsets.UTF_8), challenge))
        val name = username.toByteArray(Charsets.UTF_8)
        // Same packet layout as responsePacket, with the MD5 digest as the value.
        return ByteWriter()
            .u8(2)
            .u8(identifier)
            .u16(5 + value.size + name.size)
            .u8(value.size)
            .bytes(value)
            .bytes(name)
            .toByteArray()
    }

    data class KeyMaterial(
        val sendKey: ByteArray,
        val receiveKey: ByteArray,
    ) {
        /**
         * Concatenates the send key and then the receive key anew on each read, giving 32 bytes
         * for two 16-byte keys.
         */
        val hlak: ByteArray
            get() = concat(sendKey, receiveKey)
    }
}
