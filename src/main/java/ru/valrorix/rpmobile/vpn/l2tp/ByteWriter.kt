/*
 * Growable big-endian byte builder. Every append returns this for chaining, and length counts the
 * bytes written into a possibly larger backing array. Patch methods overwrite earlier bytes in
 * place, for example to fill a length field after its payload is written.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import java.net.Inet4Address

internal class ByteWriter(initialCapacity: Int = 128) {
    private var buffer = ByteArray(initialCapacity)
    private var length = 0

    val size: Int
        get() = length

    private fun ensure(extra: Int) {
        if (length + extra <= buffer.size) return
        var newSize = buffer.size
        // Doubles until the request fits: capacity 128, length 100 and extra 200 grow to 512.
        while (newSize < length + extra) newSize *= 2
        buffer = buffer.copyOf(newSize)
    }

    fun u8(value: Int): ByteWriter {
        ensure(1)
        buffer[length++] = (value and 0xff).toByte()
        return this
    }

    fun u16(value: Int): ByteWriter {
        ensure(2)
        buffer[length++] = ((value ushr 8) and 0xff).toByte()
        buffer[length++] = (value and 0xff).toByte()
        return this
    }

    fun u32(value: Long): ByteWriter {
        u16(((value ushr 16) and 0xffff).toInt())
        u16((value and 0xffff).toInt())
        return this
    }

    /**
     * Masks to the unsigned 32-bit value, so -1 writes ff ff ff ff.
     */
    fun u32(value: Int): ByteWriter = u32(value.toLong() and 0xffffffffL)

    fun bytes(value: ByteArray): ByteWriter {
        ensure(value.size)
        value.copyInto(buffer, length)
        length += value.size
        return this
    }

    fun bytes(value: ByteArray, offset: Int, count: Int): ByteWriter {
        ensure(count)
        value.copyInto(buffer, length, offset, offset + count)
        length += count
        return this
    }

    fun ipv4(address: Inet4Address): ByteWriter = bytes(address.address)

    /**
     * Offsets are not checked against length, so a patch changes the output only if it targets
     * bytes already written.
     */
    fun patchU8(offset: Int, value: Int): ByteWriter {
        buffer[offset] = (value and 0xff).toByte()
        return this
    }

    fun patchU16(offset: Int, value: Int): ByteWriter {
        buffer[offset] = ((value ushr 8) and 0xff).toByte()
        buffer[offset + 1] = (value and 0xff).toByte()
        return this
    }

    fun toByteArray(): ByteArray = buffer.copyOf(length)
}
