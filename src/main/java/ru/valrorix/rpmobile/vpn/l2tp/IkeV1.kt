/*
 * Decodes received IKEv1 packets held in byte arrays. The fixed 28-byte header is split off first.
 * The payload chain that follows is then walked, either into bare bodies or into whole payloads
 * that keep their generic headers. SA bodies are scanned for the first proposal this client
 * accepts: phase one yields encryption, hash, authentication and DH values, and phase two yields
 * the ESP SPI, transform, encapsulation mode and key length. The chain walkers stop quietly at a
 * malformed entry, while the SA parsers throw IkeException when nothing acceptable is found.
 */
package ru.valrorix.rpmobile.vpn.l2tp

/** Парсит IKEv1-заголовок (28 байт) + payload-данные. */
internal fun parseIkeMessage(data: ByteArray): IkeMessage {
    val r = ByteReader(data)
    val initCookie = r.bytes(8)
    val respCookie = r.bytes(8)
    val nextPayload = r.u8()
    val version = r.u8()
    val exchange = r.u8()
    val flags = r.u8()
    val messageId = r.u32Int()
    val length = r.u32().toInt()
    // The declared length must cover the header and fit in the received bytes; for a 100-byte
    // datagram declaring 80, the body is bytes 28..79 and the trailing 20 bytes are dropped.
    if (length < 28 || length > data.size) throw IkeException("IKE: некорректная длина пакета")
    return IkeMessage(
        initiatorCookies = initCookie,
        responderCookies = respCookie,
        nextPayload = nextPayload,
        version = version,
        exchange = exchange,
        flags = flags,
        messageId = messageId,
        body = data.copyOfRange(28, length),
    )
}

/**
 * Разбирает цепочку payload'ов. Возвращает пары (тип payload'а, тело без 4-байтового
 * generic-заголовка payload'а).
 */
internal fun parsePayloads(data: ByteArray, firstType: Int): List<Pair<Int, ByteArray>> {
    val result = ArrayList<Pair<Int, ByteArray>>()
    val r = ByteReader(data)
    var type = firstType
    // Each payload header's first byte gives the type of the payload after it, so the loop carries
    // that value forward, and type zero ends the chain.
    while (type != 0 && r.remaining >= 4) {
        val next = r.u8()
        r.u8() // critical bit + res
        val payloadLen = r.u16()
        // A length below 4 cannot hold the generic header; this case and an overrun end parsing
        // and return what was collected, without throwing.
        if (payloadLen < 4) break
        val body = payloadLen - 4
        if (body > r.remaining) break
        result.add(type to r.bytes(body))
        type = next
    }
    return result
}

/**
 * Разбивает плоский список payload'ов на пары (тип, generic-тело
 * С ПОЛНЫМ 4-байтным payload-заголовком).
 */
internal fun splitPayloads(data: ByteArray, firstType: Int): List<Pair<Int, ByteArray>> {
    val result = ArrayList<Pair<Int, ByteArray>>()
    var pos = 0
    var type = firstType
    // The position always points at a payload start, so each copied slice keeps its own 4 header
    // bytes.
    while (type != 0 && pos + 4 <= data.size) {
        // The big-endian length sits at offsets 2..3, so bytes 0x00 0x1C give 28.
        val len = ((data[pos + 2].toInt() and 0xFF) shl 8) or (data[pos + 3].toInt() and 0xFF)
        if (len < 4 || pos + len > data.size) break
        result.add(type to data.copyOfRange(pos, pos + len))
        type = data[pos].toInt() and 0xFF
        pos += len
    }
    return result
}

/** Выбор алгоритмов сервером из SA-предложения фазы 1. */
internal fun parsePhaseOneSa(body: ByteArray): PhaseOneSelection {
    val r = ByteReader(body)
    r.u32() // DOI
    r.u32() // situation
    // Eight bytes is the smallest proposal: a 4-byte generic header plus protocol, SPI size and
    // transform count.
    while (r.remaining >= 8) {
        val next = r.peekU8()
        r.u8(); r.u8(); val pLen = r.u16()
        if (pLen < 8) break
        val bodyLen = pLen - 4
        if (bodyLen > r.remaining) break
        // The proposal body gets its own reader, so a bad transform length cannot read past this
        // proposal.
        val prop = ByteReader(r.bytes(bodyLen))
        prop.u8(); val protoId = prop.u8(); val spiSize = prop.u8(); val xforms = prop.u8()
        if (spiSize > 0) prop.skip(spiSize)
        // Only proposals for protocol 1 are examined, and other proposals are passed over whole.
        if (protoId == 1) {
            for (t in 0 until xforms) {
                if (prop.remaining < 8) break
                prop.u8(); prop.u8(); val xLen = prop.u16()
                if (xLen < 8) break
                val xb = xLen - 4
                if (xb > prop.remaining) break
                val x = ByteReader(prop.bytes(xb))
                x.u8(); val transformId = x.u8(); x.u16()
                if (transformId == IkeV1Session.TRANSFORM_KEY_IKE) {
                    var enc = 0; var hash = 0; var auth = 0; var dh = 0
                    while (x.remaining >= 4) {
                        val af = x.u16()
                        val atype = af and 0x7FFF
                        // With the high bit set the value is the next two bytes; otherwise two
                        // bytes give a length and that many bytes follow. Lengths 1–4 are
                        // assembled big-endian, so length 2 with 0x01 0x00 gives 256, while longer
                        // or truncated values are skipped and count as 0.
                        val value: Long = if (af and 0x8000 != 0) {
                            x.u16().toLong()
                        } else {
                            val vl = x.u16()
                            if (vl in 1..4 && x.has(vl)) {
                                var v = 0L
                                repeat(vl) { v = (v shl 8) or x.u8().toLong() }
                                v
                            } else {
                                if (x.has(vl)) x.skip(vl)
                                0L
                            }
                        }
                        // 1 — шифрование, 2 — хэш, 3 — метод аутентификации, 4 — группа DH
                        when (atype) {
                            1 -> enc = value.toInt()
                            2 -> hash = value.toInt()
                            3 -> auth = value.toInt()
                            4 -> dh = value.toInt()
                        }
                    }
                    // 7 — AES, 5 — 3DES
                    if (enc == IkeV1Session.ENCR_3DES || enc == IkeV1Session.ENCR_AES_CBC) {
                        return PhaseOneSelection(enc, hash, auth, dh)
                    }
                }
            }
        }
        // A zero next-payload type marks the last proposal in the SA.
        if (next == 0) break
    }
    throw IkeException("IKE: сервер не выбрал поддерживаемое предложение")
}

/** SA фазы 2: ESP SA + выбранный transform (AES или 3DES). */
internal fun parsePhaseTwoSa(body: ByteArray): ChildSa {
    val r = ByteReader(body)
    // Skips the DOI and situation words, as in phase one.
    r.u32(); r.u32()
    while (r.remaining >= 8) {
        val next = r.peekU8()
        r.u8(); r.u8(); val pLen = r.u16()
        if (pLen < 8) break
        val bodyLen = pLen - 4
        if (bodyLen > r.remaining) break
        val prop = ByteReader(r.bytes(bodyLen))
        prop.u8(); val protoId = prop.u8(); val spiSize = prop.u8(); val xforms = prop.u8()
        // Only proposals with a 4-byte SPI are read, because that SPI is returned with the chosen
        // transform.
        if (spiSize == 4) {
            val spi = prop.u32Int()
            // 3 — ESP
            if (protoId == 3) {
                repeat(xforms) {
                    // return@repeat ends only this iteration, so later iterations keep reading
                    // from wherever the reader stopped.
                    if (prop.remaining < 8) return@repeat
                    prop.u8(); prop.u8(); val xLen = prop.u16()
                    if (xLen < 8) return@repeat
                    val xb = xLen - 4
                    if (xb > prop.remaining) return@repeat
                    val x = ByteReader(prop.bytes(xb))
                    x.u8(); val transformId = x.u8(); x.u16()
                    var keyLen = 0
                    var mode = 0
                    while (x.remaining >= 4) {
                        val af = x.u16()
                        val atype = af and 0x7FFF
                        val value = if (af and 0x8000 != 0) {
                            x.u16()
                        } else {
                            val vl = x.u16()
                            if (vl in 1..4 && x.has(vl)) {
                                var v = 0
                                repeat(vl) { v = (v shl 8) or x.u8() }
                                v
                            } else {
                                if (x.has(vl)) x.skip(vl)
                                0
                            }
                        }
                        // 4 — режим инкапсуляции, 6 — длина ключа
                        when (atype) {
                            4 -> mode = value
                            6 -> keyLen = value
                        }
                    }
                    // 12 — AES, 3 — 3DES
                    if (transformId == IkeV1Session.ESP_3DES || transformId == IkeV1Session.ESP_AES) {
                        return ChildSa(spi, transformId, mode, keyLen)
                    }
                }
            }
        }
        if (next == 0) break
    }
    // Reached when every proposal was read or skipped without a match.
    throw IkeException("IPsec: сервер не выбрал AES/3DES ESP SA")
}
