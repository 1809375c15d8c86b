package ru.valrorix.rpmobile.vpn.l2tp

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.PortUnreachableException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Транспорт L2TP/IPsec на уровне пакетов: принимает готовые L2TP-сообщения, упаковывает их в шифрованный
 * транспортный ESP с UDP-инкапсуляцией и отправляет серверу; обратный путь — приём,
 * проверка и расшифровка входящих ESP. Сам поднимает цикл чтения в отдельном потоке.
 *
 * Пакет ESP: `SPI(4) | seq(4) | IV(блок) | зашифрованный
 * [ UDP(L2TP) | паддинг | pad length(1) | next header(1) ] | HMAC(12)`. Поле `next header` = 17 (UDP),
 * контрольная сумма UDP нулевая. Счётчик seq — 32-битный, с 1.
 *
 * Потокобезопасность: [sendUdp] и [sendKeepalive] сериализованы общим замком.
 */
internal class EspTransport(
    private val socket: DatagramSocket,
    private val serverIp: Inet4Address,
    private val sa: EspSa,
    private val onL2tpPayload: (ByteArray) -> Unit,
    private val onError: (String) -> Unit,
    private val log: (String) -> Unit = {},
    /** Получает незашифрованную IKE-датаграмму (non-ESP маркер) от сервера. */
    private val onIkeDatagram: (ByteArray) -> Unit = {},
) {
    private val sendLock = Any()
    private val running = AtomicBoolean(true)
    private var receiveThread: Thread? = null

    // Номер последнего отправленного пакета; первый получает 1.
    private var sequence = 0L

    // Счётчики для диагностики: в лог пишутся только первые пакеты и первые отказы.
    private var sentPackets = 0
    private var receivedPackets = 0
    private var decryptFailures = 0
    private var plainBuffer = ByteArray(0)
    /** Собранный ESP-пакет для отправки. */
    private var sendBuffer = ByteArray(0)
    private var receiveBuffer = ByteArray(0)
    private var highestReceived = 0L
    // Bit i set: seq highestReceived - i has been accepted.
    private var replayBitmap = 0L
    private val authScratch = ByteArray(32)   // HMAC-SHA-256 = 32 байта
    private val ivScratch = ByteArray(16)     // случайный IV длиной в блок

    /** Поднимает приём ESP. */
    fun start() {
        // Zero timeout makes receive block until a datagram arrives or the socket is closed, so
        // stop() depends on close to unblock the reader.
        socket.soTimeout = 0 // блокирующий приём
        val thread = Thread({ receiveLoop() }, "l2tp-esp").apply { isDaemon = true }
        thread.start()
        receiveThread = thread
    }

    /** Останавливает транспорт и закрывает сокет. */
    fun stop() {
        // Must come before close: the SocketException that close raises in the reader is then seen
        // with running false and is not reported through onError.
        running.set(false)
        socket.close()
        receiveThread?.interrupt()
    }

    /**
     * Упаковывает готовую L2TP-датаграмму [payload] в шифрованный ESP и отправляет серверу.
     * Сериализовано замком.
     */
    fun sendUdp(payload: ByteArray) {
        if (!running.get()) return
        synchronized(sendLock) {
            val packetSize = buildDatagram(payload)
            // Only the first four sends are logged, including a hex dump of each packet.
            if (sentPackets < 4) {
                sentPackets++
                log("ESP: отправка spi=0x%08x seq=$sequence, полезных ${payload.size} Б, ESP $packetSize Б"
                    .format(sa.outboundSpi))
                log("ESP: пакет " + sendBuffer.copyOf(packetSize).hex())
            }
            try {
                socket.send(DatagramPacket(sendBuffer, packetSize, serverIp, sa.udpPort))
                // Any successful send pushes the next keepalive back, so keepalives go out only
                // after 50 s without traffic.
                lastSendAt = System.currentTimeMillis()
            } catch (e: Exception) {
                // Send errors after stop() are not reported.
                if (running.get()) onError("ESP: не удалось отправить пакет (${e.message})")
            }
        }
    }

    /**
     * NAT keepalive: однобайтная датаграмма 0xFF держит UDP-маппинг на пути до сервера живым.
     * Это не ESP-пакет.
     */
    private val keepaliveByte = byteArrayOf(0xFF.toByte())

    @Volatile
    private var lastSendAt = System.currentTimeMillis()

    /** Шлёт байт NAT-keepalive (см. [keepaliveByte]). */
    fun sendKeepalive() {
        synchronized(sendLock) {
            runCatching {
                socket.send(DatagramPacket(keepaliveByte, keepaliveByte.size, serverIp, sa.udpPort))
                lastSendAt = System.currentTimeMillis()
            }
        }
    }

    /**
     * Возвращает, когда (абс. мс) нужно слать следующий keepalive; если срок уже вышел — шлёт СЕЙЧАС
     * и возвращает следующий момент.
     */
    fun keepaliveDue(now: Long = System.currentTimeMillis()): Long {
        val due = lastSendAt + NAT_KEEPALIVE_MS
        if (now < due) return due
        sendKeepalive()
        // Recomputed from the time just recorded; if that send failed, lastSendAt is unchanged and
        // the returned time is already past.
        return lastSendAt + NAT_KEEPALIVE_MS
    }

    /**
     * Цикл приёма: ESP-пакеты расшифровываются и отдаются в [onL2tpPayload], IKE-датаграммы
     * (non-ESP маркер 0x00000000 в начале) — в [onIkeDatagram]. NAT-ping (1 байт) молча пропускается.
     * Ошибки сокета при остановленном транспорте не сообщаются.
     */
    private fun receiveLoop() {
        // One buffer serves every receive; each path that hands data on passes a copy, never this
        // array.
        val packet = ByteArray(MAX_DATAGRAM)
        while (running.get()) {
            val datagram = DatagramPacket(packet, packet.size)
            try {
                socket.receive(datagram)
            } catch (e: PortUnreachableException) {
                // ICMP port-unreachable — не повод останавливать приём.
                continue
            } catch (e: SocketTimeoutException) {
                continue
            } catch (e: SocketException) {
                if (running.get()) onError("ESP: сокет закрыт (${e.message})")
                return
            }
            // Datagrams from any other address are ignored.
            if (datagram.address != serverIp) continue // только наш сервер
            val length = datagram.length
            val offset = datagram.offset
            // A lone 0xFF byte is the peer's NAT keepalive.
            if (length == 1 && (packet[offset].toInt() and 0xFF) == 0xFF) continue // NAT-ping — пропускаем молча
            if (receivedPackets < 8) {
                receivedPackets++
                log("ESP: принято $length Б: " + packet.copyOfRange(offset, offset + minOf(12, length)).hex())
            }
            // A non-zero first word is taken as an SPI and handled as ESP; four zero bytes mark
            // IKE.
            if (length >= 4 && !packet.isZeroAt(offset, 4)) {
                decrypt(packet, offset, length)?.let { onL2tpPayload(it) }
                continue
            }
            // The copy keeps the four zero marker bytes; zero-marked datagrams under 28 bytes are
            // dropped.
            if (length >= 28) onIkeDatagram(packet.copyOfRange(offset, offset + length))
        }
    }

    /** Запаковывает [payload] в готовый ESP-пакет в [sendBuffer]; возвращает его длину. */
    private fun buildDatagram(payload: ByteArray): Int {
        val blockSize = blockSize()
        // Длина UDP-пакета: заголовок + payload.
        val udpPacketLength = payload.size + 8
        // Паддинг выравнивает UDP-пакет вместе с 2 байтами (pad length и next header) на границу блока.
        val paddingLength = (blockSize - (udpPacketLength + 2) % blockSize) % blockSize
        // Always a multiple of blockSize. Example: a 30-byte payload gives UDP 38; 38+2=40; with a
        // 16-byte block, padding is 8 and fieldsLength is 48, so espLength is 8+16+48+12=84.
        val fieldsLength = udpPacketLength + paddingLength + 2 // UDP + паддинг + pad length + next header
        val espLength = 8 /*SPI+seq*/ + blockSize /*IV*/ + fieldsLength + AUTH_LENGTH /*ICV*/

        if (plainBuffer.size < fieldsLength) plainBuffer = ByteArray(fieldsLength)
        if (sendBuffer.size < espLength) sendBuffer = ByteArray(espLength)

        // Шифруемая часть (plainBuffer[0 until fieldsLength]): UDP-заголовок L2TP, payload,
        // паддинг, pad length, next header.
        val p = plainBuffer
        p.writeU16(0, L2TP_PORT) // src port 1701
        p.writeU16(2, L2TP_PORT) // dst port 1701
        p.writeU16(4, udpPacketLength) // длина UDP
        p.writeU16(6, 0) // checksum 0
        payload.copyInto(p, 8) // L2TP-данные
        // Байты паддинга не заполняются: в них остаётся прежнее содержимое буфера.
        p[udpPacketLength + paddingLength] = paddingLength.toByte()
        p[udpPacketLength + paddingLength + 1] = NEXT_HEADER_UDP.toByte()

        val s = sendBuffer
        // Masking keeps the SPI as an unsigned 32-bit value.
        s.writeU32(0, sa.outboundSpi.toLong() and 0xFFFFFFFFL) // SPI
        sequence += 1
        s.writeU32(4, sequence) // seq (с 1)
        secureRandom.nextBytes(ivScratch) // случайный IV
        // For 3DES only the first 8 of the 16 random bytes go into the packet and serve as the IV.
        ivScratch.copyInto(s, 8, 0, blockSize)
        Crypto.cbcInto(true, sa.outboundEncKey, ivScratch, 0, p, 0, fieldsLength, s, 8 + blockSize)

        val authenticatedLength = 8 + blockSize + fieldsLength
        // The HMAC covers SPI, seq, IV and ciphertext; its first 12 bytes become the ICV.
        val macLength = Crypto.prfInto(sa.hashAlgorithm, sa.outboundAuthKey, s, 0, authenticatedLength, authScratch)
        // ICV — первые 12 байт HMAC.
        check(macLength >= AUTH_LENGTH) { "HMAC короче $AUTH_LENGTH байт" }
        authScratch.copyInto(s, authenticatedLength, 0, AUTH_LENGTH) // ICV 12 Б
        return espLength
    }

    /**
     * Проверяет и расшифровывает принятый ESP в [packet][offset..offset+length); возвращает L2TP-данные
     * без UDP-заголовка либо null (чужой SPI, устаревший или повторный seq, сбой HMAC/формата, неудача расшифровки).
     */
    private fun decrypt(packet: ByteArray, offset: Int, length: Int): ByteArray? {
        val blockSize = blockSize()
        // Минимум ESP = SPI(4)+seq(4)+IV(блок)+один блок зашифрованного+ICV(12).
        val minBytes = 8 + blockSize + blockSize + AUTH_LENGTH
        if (length < minBytes) return reject("слишком короткий")

        val spi = packet.readU32(offset)
        val seq = packet.readU32(offset + 4)
        val expectedSpi = sa.inboundSpi.toLong() and 0xFFFFFFFFL
        if (spi != expectedSpi) return reject("чужой SPI 0x%08x, ожидался 0x%08x".format(spi, expectedSpi))
        // The sender numbers from 1, so seq 0 is never accepted.
        if (seq <= 0) return reject("нулевой seq")
        // Only seq at or below highest minus 64 is refused by age; while highestReceived is 64 or
        // less, no seq is. Example: with highest 100, seq 36 and below are dropped. A seq within
        // the window is refused when it was already accepted.
        if (highestReceived > REPLAY_WINDOW && seq <= highestReceived - REPLAY_WINDOW) return reject("устаревший seq")
        if (seq <= highestReceived && (replayBitmap ushr (highestReceived - seq).toInt()) and 1L != 0L) return reject("повторный seq")

        // ICV — последние 12 байт; HMAC считается по всему, что до ICV.
        val authStart = offset + length - AUTH_LENGTH
        Crypto.prfInto(sa.hashAlgorithm, sa.inboundAuthKey, packet, offset, authStart - offset, authScratch)
        // The HMAC is checked over SPI, seq, IV and ciphertext before any decryption is attempted.
        if (!Crypto.constantTimeEquals(authScratch, 0, packet, authStart, AUTH_LENGTH)) {
            return reject("неверный HMAC")
        }

        val cipherStart = offset + 8 + blockSize
        val cipherLength = authStart - cipherStart
        // CBC works on whole blocks; a length of zero or one that is not a multiple of blockSize
        // is refused.
        if (cipherLength <= 0 || cipherLength % blockSize != 0) return reject("некорректная длина блока")
        if (receiveBuffer.size < cipherLength) receiveBuffer = ByteArray(cipherLength)
        val plainLength = try {
            // IV для расшифровки — blockSize байт сразу после SPI и seq, прямо из пакета.
            Crypto.cbcInto(false, sa.inboundEncKey, packet, offset + 8, packet, cipherStart, cipherLength, receiveBuffer, 0)
        } catch (e: Exception) {
            return reject("ошибка расшифровки (${e.message})")
        }
        if (plainLength < 2) return reject("пустой открытый текст")
        val padLength = receiveBuffer[plainLength - 2].toInt() and 0xFF
        val nextHeader = receiveBuffer[plainLength - 1].toInt() and 0xFF
        if (nextHeader != NEXT_HEADER_UDP) return reject("next header $nextHeader вместо 17")
        // Example: plainLength 48 with pad length 8 gives UDP 38, leaving 30 bytes of L2TP data.
        val udpLength = plainLength - padLength - 2
        // Не меньше 8-байтного UDP-заголовка и не больше открытого текста.
        if (udpLength < 8 || udpLength > plainLength) return reject("некорректная длина UDP")

        // Advanced only after HMAC and format checks pass, so a packet that fails them cannot move
        // the window.
        if (seq > highestReceived) {
            val shift = seq - highestReceived
            replayBitmap = if (shift >= REPLAY_WINDOW) 1L else (replayBitmap shl shift.toInt()) or 1L
            highestReceived = seq
        } else {
            replayBitmap = replayBitmap or (1L shl (highestReceived - seq).toInt())
        }
        // Копия L2TP-данных без 8-байтного UDP-заголовка; буфер расшифровки переиспользуется.
        return receiveBuffer.copyOfRange(8, udpLength)
    }

    private fun reject(reason: String): ByteArray? {
        if (decryptFailures < 4) {
            decryptFailures++
            log("ESP: пакет отброшен: $reason")
        }
        return null
    }

    // 3DES uses 8-byte blocks; any other transform is treated as AES with 16-byte blocks.
    private fun blockSize() = if (sa.encryptionTransform == IkeV1Session.ESP_3DES) 8 else 16 // 3=3DES, иначе AES

    /** [count] байт начиная с [offset] нулевые (non-ESP маркер). */
    private fun ByteArray.isZeroAt(offset: Int, count: Int): Boolean {
        for (i in 0 until count) if (this[offset + i] != 0.toByte()) return false
        return true
    }

    private fun ByteArray.readU32(off: Int): Long =
        ((this[off].toLong() and 0xFF) shl 24) or ((this[off + 1].toLong() and 0xFF) shl 16) or
            ((this[off + 2].toLong() and 0xFF) shl 8) or (this[off + 3].toLong() and 0xFF)

    private fun ByteArray.writeU16(off: Int, value: Int) {
        this[off] = ((value ushr 8) and 0xFF).toByte(); this[off + 1] = (value and 0xFF).toByte()
    }

    private fun ByteArray.writeU32(off: Int, value: Long) {
        this[off] = ((value ushr 24) and 0xFFL).toByte(); this[off + 1] = ((value ushr 16) and 0xFFL).toByte()
        this[off + 2] = ((value ushr 8) and 0xFFL).toByte(); this[off + 3] = (value and 0xFFL).toByte()
    }

    companion object {
        /** Ширина окна anti-replay (seq младше highest минус окно режется). */
        private const val REPLAY_WINDOW = 64L
        private const val MAX_DATAGRAM = 65535
        /** Длина ICV в байтах. */
        private const val AUTH_LENGTH = 12
        private const val L2TP_PORT = 1701
        private const val NEXT_HEADER_UDP = 17
        /** Период NAT keepalive. */
        private const val NAT_KEEPALIVE_MS = 50_000L
    }
}
