/*
 * Shared byte helpers: random bytes and nonzero ints drawn from one SecureRandom, hex encoding and
 * parsing, array concatenation and an all-zero prefix check.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import java.security.SecureRandom

val secureRandom = SecureRandom()

fun randomBytes(count: Int): ByteArray =
    ByteArray(count).also(secureRandom::nextBytes)

/**
 * Redraws until the value is nonzero, so zero is never returned.
 */
fun randomNonZeroInt(): Int {
    var value: Int
    do {
        value = secureRandom.nextInt()
    } while (value == 0)
    return value
}

fun ByteArray.hex(): String =
    joinToString(separator = "") { byte -> "%02x".format(byte) }

fun hexToBytes(text: String): ByteArray {
    // Colons and whitespace are dropped first, so "0a:ff" and "0a ff" both give two bytes.
    val clean = text.filterNot { it.isWhitespace() || it == ':' }
    require(clean.length % 2 == 0) { "hex length must be even" }
    return ByteArray(clean.length / 2) { index ->
        clean.substring(index * 2, index * 2 + 2).toInt(16).toByte()
    }
}

@JvmName("hexStringToBytes")
fun String.hexToBytes(): ByteArray = hexToBytes(this)

fun concat(vararg parts: ByteArray): ByteArray {
    val result = ByteArray(parts.sumOf { it.size })
    var offset = 0
    for (part in parts) {
        part.copyInto(result, offset)
        offset += part.size
    }
    return result
}

/**
 * Only the first length bytes are checked; a length past the array size gives false, and length 0
 * gives true.
 */
fun isZero(data: ByteArray, length: Int = data.size): Boolean {
    if (length > data.size) return false
    for (index in 0 until length) {
        if (data[index].toInt() != 0) return false
    }
    return true
}
