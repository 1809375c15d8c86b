/*
 * Computes an MD4 digest of a byte array in one call, keeping no state between calls. digest pads
 * the message and reads each 64-byte block as sixteen little-endian words. It runs three rounds of
 * 16 steps through round1, round2 and round3, which combine f, g or h with rotl, and adds the
 * result into four chaining words. Finally it writes those words out little-endian as 16 bytes.
 */
package ru.valrorix.rpmobile.vpn.l2tp

object Md4 {
    fun digest(message: ByteArray): ByteArray {
        val bitLength = message.size.toLong() * 8L
        // Rounds up so the 0x80 marker and the 8 length bytes fit: 55 bytes gives (55+72)/64*64 =
        // 64, 56 bytes gives 128, and an empty message gives one 64-byte block.
        val paddedLength = ((message.size + 9 + 63) / 64) * 64
        val padded = ByteArray(paddedLength)
        message.copyInto(padded)
        // Bytes between this marker and the length field stay zero from the array allocation.
        padded[message.size] = 0x80.toByte()
        for (i in 0 until 8) {
            // The message length in bits fills the last 8 bytes, least significant byte first.
            padded[paddedLength - 8 + i] = ((bitLength ushr (i * 8)) and 0xff).toByte()
        }

        // The initial MD4 chaining words; b and c are above Int range, so toInt wraps them to
        // negative values with the same bits.
        var a = 0x67452301
        var b = 0xefcdab89.toInt()
        var c = 0x98badcfe.toInt()
        var d = 0x10325476

        val x = IntArray(16)
        var offset = 0
        while (offset < padded.size) {
            for (i in 0 until 16) {
                val j = offset + i * 4
                // Masking with 0xff stops sign extension of negative bytes from spilling into the
                // higher bits.
                x[i] = (padded[j].toInt() and 0xff) or
                    ((padded[j + 1].toInt() and 0xff) shl 8) or
                    ((padded[j + 2].toInt() and 0xff) shl 16) or
                    ((padded[j + 3].toInt() and 0xff) shl 24)
            }

            // Saved so this block's result can be added back into the chaining words after all 48
            // steps.
            var aa = a
            var bb = b
            var cc = c
            var dd = d

            // Round 1 takes the words in order 0 to 15, updating a, d, c and b in turn, with
            // rotations of 3, 7, 11 and 19.
            a = round1(x, a, b, c, d, 0, 3); d = round1(x, d, a, b, c, 1, 7); c = round1(x, c, d, a, b, 2, 11); b = round1(x, b, c, d, a, 3, 19)
            a = round1(x, a, b, c, d, 4, 3); d = round1(x, d, a, b, c, 5, 7); c = round1(x, c, d, a, b, 6, 11); b = round1(x, b, c, d, a, 7, 19)
            a = round1(x, a, b, c, d, 8, 3); d = round1(x, d, a, b, c, 9, 7); c = round1(x, c, d, a, b, 10, 11); b = round1(x, b, c, d, a, 11, 19)
            a = round1(x, a, b, c, d, 12, 3); d = round1(x, d, a, b, c, 13, 7); c = round1(x, c, d, a, b, 14, 11); b = round1(x, b, c, d, a, 15, 19)

            // Round 2 walks the words by column (0, 4, 8, 12, then 1, 5, 9, 13 and so on), with
            // rotations of 3, 5, 9 and 13.
            a = round2(x, a, b, c, d, 0, 3); d = round2(x, d, a, b, c, 4, 5); c = round2(x, c, d, a, b, 8, 9); b = round2(x, b, c, d, a, 12, 13)
            a = round2(x, a, b, c, d, 1, 3); d = round2(x, d, a, b, c, 5, 5); c = round2(x, c, d, a, b, 9, 9); b = round2(x, b, c, d, a, 13, 13)
            a = round2(x, a, b, c, d, 2, 3); d = round2(x, d, a, b, c, 6, 5); c = round2(x, c, d, a, b, 10, 9); b = round2(x, b, c, d, a, 14, 13)
            a = round2(x, a, b, c, d, 3, 3); d = round2(x, d, a, b, c, 7, 5); c = round2(x, c, d, a, b, 11, 9); b = round2(x, b, c, d, a, 15, 13)

            // Round 3 uses word order 0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15, with
            // rotations of 3, 9, 11 and 15.
            a = round3(x, a, b, c, d, 0, 3); d = round3(x, d, a, b, c, 8, 9); c = round3(x, c, d, a, b, 4, 11); b = round3(x, b, c, d, a, 12, 15)
            a = round3(x, a, b, c, d, 2, 3); d = round3(x, d, a, b, c, 10, 9); c = round3(x, c, d, a, b, 6, 11); b = round3(x, b, c, d, a, 14, 15)
            a = round3(x, a, b, c, d, 1, 3); d = round3(x, d, a, b, c, 9, 9); c = round3(x, c, d, a, b, 5, 11); b = round3(x, b, c, d, a, 13, 15)
            a = round3(x, a, b, c, d, 3, 3); d = round3(x, d, a, b, c, 11, 9); c = round3(x, c, d, a, b, 7, 11); b = round3(x, b, c, d, a, 15, 15)

            // Int addition wraps, which gives the modulo 2^32 sums the algorithm needs.
            a += aa
            b += bb
            c += cc
            d += dd
            offset += 64
        }

        // The output is a, then b, c and d, each little-endian, so the digest is always 16 bytes.
        return ByteArray(16).also { out ->
            intArrayOf(a, b, c, d).forEachIndexed { index, value ->
                val o = index * 4
                out[o] = (value and 0xff).toByte()
                out[o + 1] = ((value ushr 8) and 0xff).toByte()
                out[o + 2] = ((value ushr 16) and 0xff).toByte()
                out[o + 3] = ((value ushr 24) and 0xff).toByte()
            }
        }
    }

    private fun round1(x: IntArray, a: Int, b: Int, c: Int, d: Int, k: Int, s: Int): Int =
        rotl(a + f(b, c, d) + x[k], s)

    private fun round2(x: IntArray, a: Int, b: Int, c: Int, d: Int, k: Int, s: Int): Int =
        rotl(a + g(b, c, d) + x[k] + 0x5a827999, s)

    private fun round3(x: IntArray, a: Int, b: Int, c: Int, d: Int, k: Int, s: Int): Int =
        rotl(a + h(b, c, d) + x[k] + 0x6ed9eba1, s)

    /**
     * f takes y's bit where x is 1 and z's bit where x is 0; g is the bitwise majority of its
     * inputs; h is their parity.
     */
    private fun f(x: Int, y: Int, z: Int): Int = (x and y) or (x.inv() and z)
    private fun g(x: Int, y: Int, z: Int): Int = (x and y) or (x and z) or (y and z)
    private fun h(x: Int, y: Int, z: Int): Int = x xor y xor z
    /**
     * Every call passes s between 3 and 19, so neither shift amount reaches 0 or 32.
     */
    private fun rotl(x: Int, s: Int): Int = (x shl s) or (x ushr (32 - s))
}
