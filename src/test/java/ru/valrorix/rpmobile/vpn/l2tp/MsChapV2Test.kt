/*
 * Checks Md4 and MsChapV2 against fixed vectors. Md4 digests three inputs of different lengths.
 * MsChapV2 derives the password hashes, the 24-byte challenge response and, from the password and
 * that response, the master key and the receive key.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import org.junit.Assert.assertEquals
import org.junit.Test

/** Published vectors: RFC 1320 (MD4), RFC 2759 section 9.2 and RFC 3079 section 3.5.3 (MS-CHAPv2). */
class MsChapV2Test {
    @Test
    fun md4MatchesRfc1320() {
        // The empty input checks the padding-only case.
        assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", Md4.digest(ByteArray(0)).hex())
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", Md4.digest("abc".toByteArray()).hex())
        // 80 bytes is more than one 64-byte MD4 block, so this case crosses a block boundary.
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536", Md4.digest("1234567890".repeat(8).toByteArray()).hex())
    }

    @Test
    fun responseAndKeysMatchRfc2759And3079() {
        val peer = hexToBytes("21402324255E262A28295F2B3A337C7E")
        val auth = hexToBytes("5B5D7C7D7B3F2F3E3C2C602132262628")
        assertEquals("44136dbffcfb998afcdb4bb752de8487", MsChapV2.ntPasswordHash("clientPass").hex())
        assertEquals("41aa4970ad491ef9f811d08c997091b6", MsChapV2.passwordHashHash("clientPass").hex())
        // The response comes from both 16-byte challenges, the user name and the password, and is
        // 24 bytes long.
        val response = MsChapV2.challengeResponse(peer, auth, "User", "clientPass")
        assertEquals("82309ecd8d708b5ea08faa3981cd83544233114a3d85d6df", response.hex())
        // masterKey and keyMaterial both take the response computed above, so an error in it shows
        // up here too.
        assertEquals("fd1cfae917f61c1757aea560c62df80c", MsChapV2.masterKey("clientPass", response).hex())
        assertEquals("8b7cdc149b993a1ba118cb153f56dccb", MsChapV2.keyMaterial("clientPass", response).receiveKey.hex())
    }
}
