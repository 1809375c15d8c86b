/*
 * Sequential big-endian reader over a byte array. Each read first checks the remaining bytes,
 * throws IllegalArgumentException on underflow, and then advances the public position cursor,
 * which callers may also set directly.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import java.net.Inet4Address
import java.net.InetAddress

internal class ByteReader(
    private val data: ByteArray,
    var position: Int = 0,
) {
    val remaining: Int
        get() = data.size - position

    fun has(count: Int): Boolean = remaining >= count

    fun u8(): Int {
        require(remaining >= 1) { "byte buffer underflow" }
        val value = data[position].toInt() and 0xff
        position += 1
        return value
    }

    fun u16(): Int {
        require(remaining >= 2) { "byte buffer underflow" }
        val value = ((data[position].toInt() and 0xff) shl 8) or (data[position + 1].toInt() and 0xff)
        position += 2
        return value
    }

    /**
     * Returned as Long so values above 0x7fffffff stay positive; u32Int reinterprets instead, so
     * ff ff ff fe gives -2.
     */
    fun u32(): Long {
        require(remaining >= 4) { "byte buffer underflow" }
        val value =
            ((data[position].toLong() and 0xff) shl 24) or
                ((data[position + 1].toLong() and 0xff) shl 16) or
                ((data[position + 2].toLong() and 0xff) shl 8) or
                (data[position + 3].toLong() and 0xff)
        position += 4
        return value
    }

    fun u32Int(): Int = u32().toInt()

    fun bytes(count: Int): ByteArray {
        require(remaining >= count) { "byte buffer underflow" }
        return data.copyOfRange(position, position + count).also { position += count }
    }

    fun skip(count: Int) {
        require(remaining >= count) { "byte buffer underflow" }
        position += count
    }

    /**
     * Looks ahead without advancing; offset 1 reads the byte after the next one.
     */
    fun peekU8(offset: Int = 0): Int {
        require(position + offset < data.size) { "byte buffer underflow" }
        return data[position + offset].toInt() and 0xff
    }

    fun ipv4(): Inet4Address = InetAddress.getByAddress(bytes(4)) as Inet4Address

    /**
     * Consumes count bytes here and returns a reader over a copy of them starting at 0, so nested
     * parsing cannot run past that region.
     */
    fun slice(count: Int): ByteReader = ByteReader(bytes(count))
}
