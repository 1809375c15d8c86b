/*
 * Runs the initiator side of an IKEv1 pre-shared-key negotiation over UDP and returns ESP
 * transport-mode keys plus the socket to use for them. negotiate runs establishPhaseOne (Main
 * Mode: SA, then KE/nonce/NAT-D, then encrypted ID/HASH) and then quickMode, and it must come
 * first, because later steps read the keys, cookies and IVs it fills in. All exchanges share
 * mutable state: the cookie pair, the SKEYID values, currentIv (advanced by every
 * encryptPayloads/decryptPayloads call) and serverPort, which sendAndWait and receiveIke switch
 * between 500 and 4500 and which picks the socket in sendIke. After negotiation, handleLateIke
 * answers the server's DPD requests using phaseOneIv and logs other IKE traffic, decrypting it
 * with saved IV snapshots when it can.
 */
package ru.valrorix.rpmobile.vpn.l2tp

import java.io.IOException
import java.math.BigInteger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.KeyAgreement
import javax.crypto.interfaces.DHPublicKey
import javax.crypto.spec.DHParameterSpec
import javax.crypto.spec.DHPublicKeySpec

/**
 * Клиент IKEv1 с предварительно согласованным ключом: Main Mode (фаза 1) и
 * Quick Mode (фаза 2) для ESP в транспортном режиме под L2TP.
 */
internal class IkeV1Session(
    private val ikeSocket: DatagramSocket,
    private val natSocket: DatagramSocket,
    private val localIp: Inet4Address,
    private val serverIp: Inet4Address,
    private val psk: String,
    private val log: (String) -> Unit,
) {
    /**
     * Initiator cookie: 8 random bytes, fixed for the session. Every outgoing header, both NAT-D
     * hashes, SKEYID_d/a/e and HASH_I/HASH_R include it, and sendAndWait ignores otherwise
     * matching replies whose initiator cookie differs.
     */
    private val cookies = ByteArray(8).also { secureRandom.nextBytes(it) }
    /**
     * Responder cookie, copied from the first Main Mode reply. It must be set before
     * natDetectionHash, derivePhaseOneKeys and phaseOneHash run, since all of them mix it in.
     */
    private var responderCookies = ByteArray(8)

    /**
     * Port the server is currently addressed on. sendAndWait sets it before each send and
     * receiveIke overwrites it with the source port of each accepted reply, so it also decides
     * which socket sendIke and receiveIke use.
     */
    private var serverPort: Int = IKE_PORT
    /**
     * Local port of whichever socket matches serverPort. When that socket reports no positive port
     * (not bound or closed), the server port is used instead, e.g. 500 while on ikeSocket. It
     * feeds natSourceLocal, the hash compared against the server's NAT-D values.
     */
    private val localPort: Int get() = (if (serverPort == IKE_NAT_PORT) natSocket else ikeSocket)
        .localPort.takeIf { it > 0 } ?: serverPort

    /**
     * DH group for phase 1. establishPhaseOne replaces it with the server's choice, and any group
     * other than GROUP_MODP2048 becomes GROUP_MODP1024.
     */
    private var selectedGroup = GROUP_MODP1024
    /**
     * Set only in establishPhaseOne; the one-argument computeDhSecret reads it and throws
     * UninitializedPropertyAccessException if called earlier.
     */
    private lateinit var dhKeyPair: KeyPair
    /**
     * Stays 0 until the server's phase-1 transform is parsed. With 0, blockSize gives 16, so block
     * and key sizes are final only after establishPhaseOne.
     */
    private var encryptionTransform = 0
    /**
     * Hash algorithm id from the server's transform; passed to every Crypto.prf and Crypto.prfPlus
     * call and handed on to EspSa.
     */
    private var hashAlgorithm = 0

    /**
     * Phase-1 material kept for key derivation and the authentication hashes: the nonces for
     * SKEYID, the fixed-width public values for HASH_I/HASH_R and the first IV, saBody as SAi_b
     * and idIPayload as IDii_b.
     */
    private var nonceI = ByteArray(0)
    private var nonceR = ByteArray(0)
    private var keIPayload = ByteArray(0)
    private var keRPayload = ByteArray(0)
    private var saBody = ByteArray(0)
    private var idIPayload = ByteArray(0)

    /**
     * Filled by derivePhaseOneKeys: skeyId keys phaseOneHash, skeyIdD seeds ESP KEYMAT, skeyIdA
     * keys every Quick Mode and Informational hash, and skeyIdE yields encryptionKey.
     */
    private var skeyId = ByteArray(0)
    private var skeyIdD = ByteArray(0)
    private var skeyIdA = ByteArray(0)
    private var skeyIdE = ByteArray(0)
    private var sharedSecret = ByteArray(0)
    private var encryptionKey = ByteArray(0)

    /**
     * CBC chaining IV shared by encryptPayloads and decryptPayloads. Each call replaces it with
     * the last ciphertext block it handled, so messages must be encrypted and decrypted in
     * exchange order.
     */
    private var currentIv = ByteArray(0)
    /**
     * IV left after the final Main Mode reply was decrypted. Quick Mode attempts restart from it,
     * and handleDpd derives Informational IVs from it.
     */
    private var phaseOneIv = ByteArray(0)

    // Снимки IV для расшифровки неожиданных пакетов в reportUnexpectedIke.
    private var mm5InIv = ByteArray(0) // перед обменом ID/HASH
    private var mm5Iv = ByteArray(0) // перед обменом ID/HASH, после ответа сервера
    private var qm1Iv = ByteArray(0) // после первого сообщения Quick Mode
    private var qm3Iv = ByteArray(0) // после третьего сообщения Quick Mode

    // Расшифрованное тело последнего принятого пакета (для проверки HASH(2) Quick Mode).
    private var lastPlain = ByteArray(0)

    /**
     * True when none of the server's NAT-D hashes matched our local address hash. It makes
     * sendAndWait try 4500 first and gives the ESP SA port 4500.
     */
    private var natDetected = false
    /**
     * Set by receiveIke on an ICMP port-unreachable error and cleared by sendAndWait, which then
     * stops retrying that port.
     */
    private var portUnreachable = false
    /**
     * Quick Mode message id counter: the first attempt uses 1, and a retry without PFS uses 2.
     */
    private var quickMessageId = 0
    /**
     * Counts DPD acknowledgements so that only the first three are logged.
     */
    private var dpdAcks = 0

    init {
        // connect() отсекает чужие источники для всего времени сессии; реальный
        // порт сервера (500/4500) подстраивается по входящему пакету.
        ikeSocket.connect(serverIp, IKE_PORT)
        // Each socket is tied to one server port, so switching serverPort between 500 and 4500
        // means switching sockets rather than reconnecting.
        natSocket.connect(serverIp, IKE_NAT_PORT)
    }

    /**
     * Phase 1 must finish before Quick Mode, because quickMode reads SKEYID_a/d, encryptionKey and
     * phaseOneIv set there. The returned socket is the one connected to the SA's UDP port, which
     * is 4500 when NAT was detected.
     */
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, InvalidKeySpecException::class, IkeException::class
    )
    fun negotiate(): IkeNegotiated {
        establishPhaseOne()
        val sa = quickMode()
        val socket = if (sa.udpPort == IKE_NAT_PORT) natSocket else ikeSocket
        return IkeNegotiated(sa, socket)
    }

    /**
     * Обработка IKE-пакета, пришедшего уже после [negotiate]: на DPD-запрос
     * сервера (RFC 3706) отвечаем подтверждением, остальное пишем в журнал.
     */
    fun handleLateIke(data: ByteArray) {
        // Снимаем non-ESP маркер UDP-инкапсуляции (4 нулевых байта).
        val packet = if (data.size >= 4 && isZero(data, 4)) data.copyOfRange(4, data.size) else data
        // Unparseable packets are dropped silently. Only version-1 packets go on, first to DPD
        // handling and, if that declines them, to logging.
        val message = runCatching { parseIkeMessage(packet) }.getOrNull() ?: return
        if (message.version != IKE_VERSION_1) return
        if (handleDpd(message)) return
        reportUnexpectedIke(message)
    }

    /** R-U-THERE-запрос сервера (RFC 3706) — подтверждаем. */
    private fun handleDpd(message: IkeMessage): Boolean {
        // Only encrypted Informational messages with a body can be DPD requests here; everything
        // else is left for reportUnexpectedIke.
        if (message.exchange != EXCHANGE_INFO) return false
        if (message.flags and FLAG_ENCRYPTED == 0 || message.body.isEmpty()) return false
        val blockSize = blockSize()
        // A body that is not a whole number of blocks cannot be CBC ciphertext, and without a
        // phase-1 IV there is nothing to derive the Informational IV from.
        if (message.body.size % blockSize != 0 || phaseOneIv.size < blockSize) return false
        // Message id 0 reuses the phase-1 IV as it is; any other id gets Crypto.sha1(phaseOneIv |
        // id) truncated, e.g. to 16 bytes for AES or 8 for 3DES.
        val iv = if (message.messageId == 0) phaseOneIv.copyOf(blockSize)
        else Crypto.sha1(phaseOneIv + intToBytes(message.messageId)).copyOf(blockSize)
        // A decryption failure counts as "not DPD" rather than as an error.
        val plain = runCatching { Crypto.cbc(false, encryptionKey, iv, message.body) }.getOrNull() ?: return false
        // Padding сервера может быть ненулевым — пробуем оба варианта.
        val payloads = validateChain(plain, message.nextPayload, blockSize, requireZeroPadding = true)
            ?: validateChain(plain, message.nextPayload, blockSize, requireZeroPadding = false)
            ?: return false
        // Only the first Notify payload is checked, and its type must be R-U-THERE before an
        // acknowledgement is sent.
        val notify = payloads.firstOrNull { it.first == PAYLOAD_NOTIFY } ?: return false
        if (notifyType(notify.second) != NOTIFY_DPD_R_U_THERE) return false
        sendDpdAck(message.messageId, iv, notify.second)
        return true
    }

    /**
     * Replies with the request's own message id and IV, so the answer is encrypted from the IV the
     * request was decrypted with; currentIv is not touched, leaving the Main/Quick Mode chain as
     * it was.
     */
    private fun sendDpdAck(messageId: Int, iv: ByteArray, request: ByteArray) {
        // SPI size is byte 5 of the Notify body; a body shorter than 6 bytes falls back to 16, the
        // size of the cookie pair.
        val spiSize = if (request.size >= 6) request[5].toInt() and 0xff else 16
        // Данные после SPI — порядковый номер запроса, его возвращаем в ответе.
        val sequence = request.copyOfRange(minOf(request.size, spiSize + 8), request.size)
        // Notify body: 4-byte zero field, protocol ISAKMP, SPI size 16, type R-U-THERE-ACK, then
        // both cookies as the SPI and the echoed sequence bytes.
        val notify = ByteWriter()
            .u32(0)
            .u8(PROTO_ISAKMP).u8(16).u16(NOTIFY_DPD_R_U_THERE_ACK)
            .bytes(cookies + responderCookies)
            .bytes(sequence)
            .toByteArray()
        // HASH(1) = prf(SKEYID_a, message id | notify payload) leads the chain, as in every
        // Informational exchange after phase 1.
        val notifyPayload = payload(PAYLOAD_NONE, notify, false)
        val hash = Crypto.prf(hashAlgorithm, skeyIdA, concat(intToBytes(messageId), notifyPayload))
        val chain = concat(payload(PAYLOAD_NOTIFY, hash, false), notifyPayload)
        val blockSize = blockSize()
        // Zero-fills up to a whole block, e.g. a 52-byte chain under AES becomes 64 bytes.
        val padded = chain.copyOf((chain.size + blockSize - 1) / blockSize * blockSize)
        val encrypted = Crypto.cbc(true, encryptionKey, iv.copyOf(blockSize), padded)
        sendIke(ikeMessage(PAYLOAD_HASH, EXCHANGE_INFO, messageId, FLAG_ENCRYPTED, encrypted))
        if (++dpdAcks <= 3) log("IPsec: DPD запрос сервера подтверждён")
    }

    /**
     * Reads the 16-bit type at bytes 6 and 7 of a Notify body, e.g. 0x8D 0x28 gives 36136. Bodies
     * under 8 bytes yield -1, which matches no known type.
     */
    private fun notifyType(body: ByteArray): Int =
        if (body.size < 8) -1 else ((body[6].toInt() and 0xff) shl 8) or (body[7].toInt() and 0xff)

    /**
     * Builds Main Mode message 1: one ISAKMP proposal with an AES-CBC-128 transform followed by a
     * 3DES fallback, both with SHA1, PSK and MODP2048, then a Vendor ID payload. As a side effect
     * it stores saBody, which phaseOneHash later needs byte for byte, so it must run before the
     * authentication hashes.
     */
    @Throws(IOException::class)
    internal fun buildPhaseOneMessage1(): ByteArray {
        val primaryTransform = transformPayload(
            PAYLOAD_TRANSFORM,
            number = 1,
            transformId = TRANSFORM_KEY_IKE,
            transformAttributes(ENCR_AES_CBC, GROUP_MODP2048)
        )
        val fallbackTransform = transformPayload(
            PAYLOAD_NONE,
            number = 2,
            transformId = TRANSFORM_KEY_IKE,
            transformAttributes(ENCR_3DES, GROUP_MODP2048)
        )
        val proposal = proposalPayload(
            next = PAYLOAD_NONE,
            number = 1,
            protocolId = PROTO_ISAKMP,
            spi = null,
            transforms = listOf(primaryTransform, fallbackTransform),
        )
        saBody = saBody(listOf(proposal))
        val sa = saPayload(PAYLOAD_VID, saBody)
        val vendorId = vendorIdPayload(
            PAYLOAD_NONE,
            NAT_T_VENDOR_ID.hexToBytes()
        )
        // chain overwrites each payload's next-type byte from this list, so the next arguments
        // given to saPayload and vendorIdPayload are replaced. The header names SA as the first
        // payload.
        return ikeMessage(
            PAYLOAD_SA,
            EXCHANGE_MAIN,
            0,
            0,
            chain(listOf(PAYLOAD_SA to sa, PAYLOAD_VID to vendorId))
        )
    }

    /**
     * Runs Main Mode in three round trips. In the first, a reply starting with KE is refused and
     * logged, and the server's SA fixes hash, cipher and group. The second exchanges KE, nonces
     * and NAT-D and yields the keys and the first IV. The third sends encrypted ID and HASH_I and
     * checks the server's HASH_R. A mismatch or any missing payload throws IkeException.
     */
    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, InvalidKeySpecException::class, IkeException::class
    )
    private fun establishPhaseOne() {
        val m2 = sendAndWait(buildPhaseOneMessage1(), EXCHANGE_MAIN, 0, "IKE SA") {
            it.nextPayload != PAYLOAD_KE
        }

        val payloads = parsePayloads(m2.body, m2.nextPayload)
        val serverSa = payloads.firstOrNull { it.first == PAYLOAD_SA }?.second
            ?: throw IkeException("IKE: сервер не прислал SA")
        // Responder cookies must be taken before any NAT-D hash or key is computed, since both mix
        // them in.
        responderCookies = m2.responderCookies
        val acceptedTransform = parsePhaseOneSa(serverSa)
        hashAlgorithm = acceptedTransform.hash
        encryptionTransform = acceptedTransform.encryption
        selectedGroup = if (acceptedTransform.group == GROUP_MODP2048) GROUP_MODP2048 else GROUP_MODP1024
        log("IKE: выбрано ${encryptionName(acceptedTransform.encryption)} / SHA1 / DH ${acceptedTransform.group}")

        val keyPair = generateDh(selectedGroup)
        dhKeyPair = keyPair
        // The public value is padded to the group's full width (128 or 256 bytes), and that padded
        // form is also what enters HASH_I and the first IV.
        keIPayload = dhPublicValue(keyPair, selectedGroup)
        nonceI = randomBytes(32)
        val nullAddress = InetAddress.getByName("0.0.0.0") as Inet4Address
        // NAT-D источника считается от 0.0.0.0:0, а не от нашего адреса.
        val natSource = natDetectionHash(nullAddress, 0)
        // Uses serverPort as it stands after the first reply, which receiveIke set from that
        // reply's source port.
        val natDestination = natDetectionHash(serverIp, serverPort)
        // Computed only for comparison with the server's NAT-D values; it is not sent.
        val natSourceLocal = natDetectionHash(localIp, localPort)

        // Payload order is KE, NONCE, NAT-D, NAT-D; chain rewrites the next-type bytes, so the
        // first argument of each payload call does not matter. The predicate accepts only a reply
        // starting with KE; a reply starting with any other payload is logged and skipped.
        val msg3 = sendAndWait(
            ikeMessage(
                PAYLOAD_KE, EXCHANGE_MAIN, 0, 0,
                chain(
                    listOf(
                        PAYLOAD_KE to payload(PAYLOAD_NONCE, keIPayload, false),
                        PAYLOAD_NONCE to payload(PAYLOAD_NAT_D, nonceI, false),
                        PAYLOAD_NAT_D to payload(PAYLOAD_NAT_D, natSource, false),
                        PAYLOAD_NAT_D to payload(PAYLOAD_NONE, natDestination, false),
                    )
                )
            ),
            EXCHANGE_MAIN, 0, "IKE KE"
        ) { it.nextPayload == PAYLOAD_KE }
        val payloads3 = parsePayloads(msg3.body, msg3.nextPayload)
        val serverKe = payloads3.firstOrNull { it.first == PAYLOAD_KE }?.second
            ?: throw IkeException("IKE: сервер не прислал KE")
        nonceR = payloads3.firstOrNull { it.first == PAYLOAD_NONCE }?.second
            ?: throw IkeException("IKE: сервер не прислал nonce")
        keRPayload = serverKe
        val receivedNatHashes = payloads3
            .filter { it.first == PAYLOAD_NAT_D || it.first == PAYLOAD_NAT_D_DRAFT }
            .map { it.second }
        // NAT есть, если ни один NAT-D сервера не совпал с хешем нашего адреса.
        natDetected = receivedNatHashes.none { Crypto.constantTimeEquals(it, natSourceLocal) }
        // The shared secret is needed first, because derivePhaseOneKeys reads sharedSecret
        // together with both nonces.
        sharedSecret = computeDhSecret(serverKe)
        derivePhaseOneKeys()
        // First phase-1 IV: Crypto.sha1 over both public values, truncated to the block size, e.g.
        // 16 of the 20 bytes for AES.
        currentIv = Crypto.sha1(keIPayload + keRPayload).copyOf(blockSize())
        log("IKE: DH обмен завершён" + if (natDetected) ", NAT-T" else "")

        // ID body: type 1, protocol 0, port 0, then our IPv4 address; these same bytes enter
        // HASH_I.
        idIPayload = identificationBody(localIp)
        val hashI = phaseOneHash(initiator = true, gI = keIPayload, gR = keRPayload, idBody = idIPayload)
        val msg5 = ikeMessage(
            PAYLOAD_ID, EXCHANGE_MAIN, 0, FLAG_ENCRYPTED,
            encryptPayloads(
                listOf(
                    PAYLOAD_ID to payload(PAYLOAD_HASH, idIPayload, false),
                    PAYLOAD_HASH to payload(PAYLOAD_NONE, hashI, false),
                )
            )
        )

        // encryptPayloads above has already moved currentIv to the last block of message 5, so
        // this snapshot is the IV the reply is decrypted with.
        mm5InIv = currentIv.copyOf(currentIv.size)
        val outgoingIv = currentIv.copyOf(currentIv.size)
        // A reply must be encrypted to be accepted; unencrypted Main Mode answers go to
        // reportUnexpectedIke.
        val m6 = sendAndWait(msg5, EXCHANGE_MAIN, 0, "IKE auth") { it.flags and FLAG_ENCRYPTED != 0 }
        if (m6.flags and FLAG_ENCRYPTED == 0) throw IkeException("IKE: ответ не зашифрован")
        mm5Iv = outgoingIv
        val decrypted = decryptPayloads(m6)
        // After decryption, currentIv is the reply's last ciphertext block. That value is kept as
        // the base for every phase-2 and Informational IV.
        phaseOneIv = currentIv.copyOf(currentIv.size)
        val responderIdPayload = decrypted.firstOrNull { it.first == PAYLOAD_ID }?.second
            ?: throw IkeException("IKE: сервер не прислал ID")
        val responderHash = decrypted.firstOrNull { it.first == PAYLOAD_HASH }?.second
            ?: throw IkeException("IKE: сервер не прислал HASH")
        // HASH_R is computed over the ID body the server sent, with the public values and cookies
        // in responder order.
        val expectedHash = phaseOneHash(initiator = false, gI = keIPayload, gR = keRPayload, idBody = responderIdPayload)
        if (!Crypto.constantTimeEquals(expectedHash, responderHash)) {
            throw IkeException("IKE: неверный PSK или сервер ожидает другой идентификатор")
        }
        log("IKE: phase 1 установлена")
    }

    /**
     * Increments before returning, so ids start at 1 and are never reused across attempts.
     */
    private fun nextQuickMessageId(): Int {
        quickMessageId += 1
        return quickMessageId
    }

    /**
     * Any exception in the PFS attempt, such as a missing KE, a wrong hash or a timeout, leads to
     * one retry without PFS under a new message id. A failure of that retry propagates to the
     * caller.
     */
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, InvalidKeySpecException::class, IkeException::class
    )
    private fun quickMode(): EspSa = try {
        quickModeAttempt(usePfs = true)
    } catch (e: Exception) {
        // Если фаза 2 с PFS не прошла, повторяем её без PFS.
        log("IPsec: PFS modp1024 не принят (${e.message}), повтор без PFS")
        currentIv = phaseOneIv.copyOf(phaseOneIv.size)
        quickModeAttempt(usePfs = false)
    }

    /**
     * One Quick Mode exchange. It encrypts HASH(1) plus SA, nonce, optional KE, client and server
     * IDs and two NAT-OA payloads, waits for the encrypted reply and checks HASH(2). It then
     * derives keys for both directions from SKEYID_d and sends HASH(3) without waiting. The EspSa
     * holds both SPIs, cipher keys, 20-byte HMAC keys, the chosen transform and the UDP port.
     */
    @Throws(
        InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, InvalidKeySpecException::class, IkeException::class
    )
    private fun quickModeAttempt(usePfs: Boolean): EspSa {
        // Every attempt starts its IV chain from the phase-1 IV.
        currentIv = phaseOneIv.copyOf(phaseOneIv.size)
        val messageId = nextQuickMessageId()
        // Our SPI, sent as 4 bytes in the proposal.
        val securityParameterIndex = randomNonZeroInt()
        val nonceQ = randomBytes(16)
        // PFS keys always use PFS_GROUP, whatever group phase 1 chose.
        val fsKey = if (usePfs) generateDh(PFS_GROUP) else null
        val fsPublic = fsKey?.let { dhPublicValue(it, PFS_GROUP) }

        // ESP-предложение: AES-128 и запасной 3DES, оба с HMAC-SHA1 в транспортном режиме.
        val aesTransform = transformPayload(
            PAYLOAD_TRANSFORM, 1, ESP_AES,
            listOf(
                attr16(SA_LIFE_TYPE, 1),
                attr32(SA_LIFE_DURATION, 3600L),
                attr16(ENCAPSULATION_MODE, TRANSPORT_MODE),
                attr16(AUTH_ALGORITHM, AUTH_HMAC_SHA1),
                attr16(KEY_LENGTH, 128),
            )
        )
        val desTransform = transformPayload(
            PAYLOAD_NONE, 2, ESP_3DES,
            listOf(
                attr16(SA_LIFE_TYPE, 1),
                attr32(SA_LIFE_DURATION, 3600L),
                attr16(ENCAPSULATION_MODE, TRANSPORT_MODE),
                attr16(AUTH_ALGORITHM, AUTH_HMAC_SHA1),
            )
        )
        // SA body with DOI 1 and situation 1, holding one ESP proposal that carries our SPI and
        // both transforms.
        val saPayload = payload(
            PAYLOAD_NONCE,
            saBody(
                listOf(
                    proposalPayload(
                        PAYLOAD_NONE, 1, PROTO_ESP, intToBytes(securityParameterIndex),
                        listOf(aesTransform, desTransform)
                    )
                )
            ),
            false
        )

        // Client and server IDs: IPv4 address with protocol UDP and port 1701 on both sides.
        val localId = payload(PAYLOAD_ID, identificationBody(localIp, PROTO_UDP, L2TP_PORT), false)
        val serverId = payload(PAYLOAD_ID, identificationBody(serverIp, PROTO_UDP, L2TP_PORT), false)
        // NAT-OA payloads carry the addresses as this side sees them, ours first and then the
        // server's.
        val localNatOa = payload(PAYLOAD_NAT_OA, natOaBody(localIp), false)
        val serverNatOa = payload(PAYLOAD_NAT_OA, natOaBody(serverIp), false)

        // Order is SA, NONCE, [KE], IDci, IDcr, NAT-OA, NAT-OA; KE appears only with PFS.
        val qm1Payloads = buildList {
            add(PAYLOAD_SA to saPayload)
            add(PAYLOAD_NONCE to payload(PAYLOAD_ID, nonceQ, false))
            fsPublic?.let { add(PAYLOAD_KE to payload(PAYLOAD_ID, it, false)) }
            add(PAYLOAD_ID to localId)
            add(PAYLOAD_ID to serverId)
            add(PAYLOAD_NAT_OA to localNatOa)
            add(PAYLOAD_NAT_OA to serverNatOa)
        }
        // HASH(1) = prf(SKEYID_a, M-ID | everything after HASH). chain gives each payload the same
        // next-type bytes here as in the final message, where HASH is only prepended, so the
        // hashed bytes equal the sent ones.
        val qm1Hash = Crypto.prf(
            hashAlgorithm, skeyIdA,
            concat(intToBytes(messageId), chain(qm1Payloads))
        )
        // Quick Mode IV is Crypto.sha1(phase-1 IV | message id), truncated to the block size. It
        // must be set before encryptPayloads below.
        currentIv = Crypto.sha1(concat(currentIv, intToBytes(messageId))).copyOf(blockSize())
        val qm1 = ikeMessage(
            PAYLOAD_HASH,
            EXCHANGE_QUICK,
            messageId,
            FLAG_ENCRYPTED,
            encryptPayloads(listOf(PAYLOAD_HASH to payload(PAYLOAD_SA, qm1Hash, false)) + qm1Payloads)
        )
        // Snapshot of the IV after message 1 was encrypted, which is the IV the reply is decrypted
        // with.
        qm1Iv = currentIv.copyOf(currentIv.size)
        log("IPsec: Quick Mode mid=$messageId, ${qm1.size} Б")
        val m4 = sendAndWait(qm1, EXCHANGE_QUICK, messageId, "IPsec SA") {
            it.flags and FLAG_ENCRYPTED != 0
        }

        // decryptPayloads also leaves the plaintext in lastPlain, which the HASH(2) check below
        // needs.
        val m4Payloads = decryptPayloads(m4)
        val m4Hash = m4Payloads.firstOrNull { it.first == PAYLOAD_HASH }?.second
            ?: throw IkeException("IPsec: сервер не прислал HASH")
        val serverSa = m4Payloads.firstOrNull { it.first == PAYLOAD_SA }?.second
            ?: throw IkeException("IPsec: сервер не прислал SA")
        val serverNonce = m4Payloads.firstOrNull { it.first == PAYLOAD_NONCE }?.second
            ?: throw IkeException("IPsec: сервер не прислал nonce")
        // HASH(2) считается по всем payload'ам после HASH вместе с их заголовками.
        val rawPayloads = splitPayloads(lastPlain, m4.nextPayload)
        // Drops the leading HASH payload and joins the remaining payloads, headers included, in
        // received order.
        val hashedBlob = rawPayloads.dropWhile { it.first == PAYLOAD_HASH }
            .fold(ByteArray(0)) { acc, p -> concat(acc, p.second) }
        log("IPsec: Quick Mode 2 payloads ${rawPayloads.map { "${it.first}:${it.second.size}" }}")
        val serverNatOaAddresses = m4Payloads
            .filter { it.first == PAYLOAD_NAT_OA }
            .mapNotNull { natOaAddress(it.second) }
        if (serverNatOaAddresses.isNotEmpty()) log("IPsec: NAT-OA сервера ${serverNatOaAddresses.joinToString()}")

        // HASH(2) = prf(SKEYID_a, M-ID | Ni_b | rest). Only our nonce is added explicitly; the
        // server's nonce is inside the hashed payloads.
        val expectedServerHash = Crypto.prf(
            hashAlgorithm, skeyIdA,
            concat(intToBytes(messageId), nonceQ, hashedBlob)
        )
        if (!Crypto.constantTimeEquals(expectedServerHash, m4Hash)) {
            throw IkeException("IPsec: неверная подпись Quick Mode")
        }

        val serverTransform = parsePhaseTwoSa(serverSa)
        val spi = serverTransform.spi
        if (serverTransform.encapMode != TRANSPORT_MODE) {
            throw IkeException("IPsec: сервер выбрал режим инкапсуляции ${serverTransform.encapMode}, а не транспортный")
        }
        // Key length is 24 bytes for 3DES or any other non-AES transform. For AES it is the
        // negotiated bit length divided by 8 when in 32..256 (128 → 16, 256 → 32), and 16
        // otherwise, e.g. for 0 or 512.
        val keyLength = when {
            serverTransform.encryption != ESP_AES -> 24
            serverTransform.keyBits in 32..256 -> serverTransform.keyBits / 8
            else -> 16
        }
        log(
            "IPsec: SA сервера spi=0x%08x, наш spi=0x%08x, transform=%d, ключ %d Б".format(
                spi, securityParameterIndex, serverTransform.encryption, keyLength
            )
        )
        log("IPsec: SA сервера " + serverSa.joinToString("") { "%02x".format(it) })
        val keInMessage = m4Payloads.firstOrNull { it.first == PAYLOAD_KE }?.second
        // With PFS the server must return KE, and its absence throws, which quickMode answers by
        // retrying without PFS. Without PFS the empty secret adds nothing to the KEYMAT seed.
        val secret = if (fsPublic != null) {
            if (keInMessage == null) throw IkeException("IPsec: сервер не прислал KE для PFS")
            computeDhSecret(PFS_GROUP, fsKey!!, keInMessage)
        } else {
            ByteArray(0)
        }
        if (secret.isNotEmpty()) log("IPsec: PFS modp1024 согласован")
        // The two key blocks differ only in the SPI mixed into the seed: ours for one, the
        // server's for the other.
        val outKeyMaterial = espKeyMat(securityParameterIndex, nonceQ, serverNonce, keyLength, secret)
        val inKeyMaterial = espKeyMat(spi, nonceQ, serverNonce, keyLength, secret)

        // HASH(3) = prf(SKEYID_a, 0 | M-ID | Ni_b | Nr_b). It is sent once, and no reply is
        // expected.
        val hashQ3 = Crypto.prf(hashAlgorithm, skeyIdA, concat(byteArrayOf(0), intToBytes(messageId), nonceQ, serverNonce))
        val qm3 = ikeMessage(
            PAYLOAD_HASH,
            EXCHANGE_QUICK,
            messageId,
            FLAG_ENCRYPTED,
            encryptPayloads(listOf(PAYLOAD_HASH to payload(PAYLOAD_NONE, hashQ3, false)))
        )
        // Snapshot after message 3 was encrypted, used to decode later packets in
        // reportUnexpectedIke.
        qm3Iv = currentIv.copyOf(currentIv.size)
        sendIke(qm3)
        log("IPsec: ESP транспортный режим SA установлен")
        // Each key block is split into the cipher key followed by 20 HMAC bytes, e.g. with
        // keyLength 16: bytes 0..15 and 16..35. The UDP port is 4500 only when NAT was detected.
        return EspSa(
            securityParameterIndex,
            spi,
            outKeyMaterial.copyOfRange(0, keyLength),
            outKeyMaterial.copyOfRange(keyLength, keyLength + 20),
            inKeyMaterial.copyOfRange(0, keyLength),
            inKeyMaterial.copyOfRange(keyLength, keyLength + 20),
            serverTransform.encryption,
            hashAlgorithm,
            if (natDetected) IKE_NAT_PORT else IKE_PORT,
        )
    }

    // KEYMAT = prf+(SKEYID_d, [g^xy PFS |] протокол | SPI | Ni | Nr): ключ шифрования + 20 байт HMAC-SHA1.
    private fun espKeyMat(spi: Int, ni: ByteArray, nr: ByteArray, keyLength: Int, pfsSecret: ByteArray): ByteArray {
        // Example: without PFS and with keyLength 16, the seed is 3 | SPI (4 bytes) | Ni | Nr and
        // 36 bytes are requested.
        val seed = concat(pfsSecret, byteArrayOf(PROTO_ESP.toByte()), intToBytes(spi), ni, nr)
        return Crypto.prfPlus(hashAlgorithm, skeyIdD, seed, keyLength + 20)
    }

    /**
     * PSK key derivation in order: SKEYID from the PSK and both nonces, then SKEYID_d, _a and _e,
     * each built on the previous one with the DH secret, both cookies and a counter byte 0, 1, 2.
     * The cipher key is SKEYID_e's prefix when that is long enough. Otherwise it is expanded by
     * repeated prf starting from a single zero byte. With 20-byte prf output, AES takes 16 bytes;
     * 3DES needs 24, so two blocks are made and 24 bytes kept.
     */
    private fun derivePhaseOneKeys() {
        skeyId = Crypto.prf(hashAlgorithm, psk.toByteArray(Charsets.UTF_8), nonceI + nonceR)
        skeyIdD = Crypto.prf(hashAlgorithm, skeyId, sharedSecret + cookies + responderCookies + byteArrayOf(0))
        skeyIdA = Crypto.prf(hashAlgorithm, skeyId, skeyIdD + sharedSecret + cookies + responderCookies + byteArrayOf(1))
        skeyIdE = Crypto.prf(hashAlgorithm, skeyId, skeyIdA + sharedSecret + cookies + responderCookies + byteArrayOf(2))
        val keyLength = if (encryptionTransform == ENCR_3DES) 24 else 16
        encryptionKey = if (keyLength <= skeyIdE.size) {
            skeyIdE.copyOf(keyLength)
        } else {
            val out = ByteWriter()
            var current = Crypto.prf(hashAlgorithm, skeyIdE, byteArrayOf(0))
            out.bytes(current)
            while (out.size < keyLength) {
                current = Crypto.prf(hashAlgorithm, skeyIdE, current)
                out.bytes(current)
            }
            out.toByteArray().copyOf(keyLength)
        }
    }

    /**
     * HASH_I uses g^xi | g^xr | CKY-I | CKY-R, and HASH_R swaps both pairs. Both append the SA
     * body we sent and the given ID body and are keyed with SKEYID.
     */
    private fun phaseOneHash(initiator: Boolean, gI: ByteArray, gR: ByteArray, idBody: ByteArray): ByteArray {
        val data = if (initiator) {
            gI + gR + cookies + responderCookies + saBody + idBody
        } else {
            gR + gI + responderCookies + cookies + saBody + idBody
        }
        return Crypto.prf(hashAlgorithm, skeyId, data)
    }

    /**
     * Phase-1 form: uses the group and key pair chosen in establishPhaseOne.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class, IkeException::class)
    private fun computeDhSecret(serverPublic: ByteArray): ByteArray =
        computeDhSecret(selectedGroup, dhKeyPair, serverPublic)

    /**
     * Returns the DH secret cut or left-padded to the group width: 256 bytes for MODP2048, 128
     * otherwise. For example, a 127-byte result gets one leading zero byte. The generator is fixed
     * at 2.
     */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, InvalidKeySpecException::class, IkeException::class)
    private fun computeDhSecret(group: Int, keyPair: KeyPair, serverPublic: ByteArray): ByteArray {
        val prime = BigInteger(if (group == GROUP_MODP2048) GROUP_MODP2048_PRIME else GROUP_MODP1024_PRIME, 16)
        val serverY = BigInteger(1, serverPublic)
        // Отсекаем вырожденные значения: допустимо только 1 < y < p-1.
        if (serverY <= BigInteger.ONE || serverY >= prime.subtract(BigInteger.ONE)) {
            throw IkeException("IKE: некорректный DH ключ сервера")
        }
        val serverKey = KeyFactory.getInstance("DH")
            .generatePublic(DHPublicKeySpec(serverY, prime, BigInteger.valueOf(2L)))
        val agreement = KeyAgreement.getInstance("DH")
        agreement.init(keyPair.private)
        agreement.doPhase(serverKey, true)
        val secret = agreement.generateSecret()
        val size = if (group == GROUP_MODP2048) 256 else 128
        // When the result is longer than the group width, the low-order bytes are kept.
        if (secret.size >= size) return secret.copyOfRange(secret.size - size, secret.size)
        val padded = ByteArray(size)
        secret.copyInto(padded, size - secret.size)
        return padded
    }

    /**
     * Encodes our public value as exactly 128 or 256 big-endian bytes. BigInteger.toByteArray may
     * add a leading zero sign byte, e.g. 129 bytes for a 1024-bit value whose top bit is set.
     * Leading zeros are stripped and the value is left-padded back, so a 126-byte value gets two
     * zero bytes in front.
     */
    private fun dhPublicValue(keyPair: KeyPair, group: Int): ByteArray {
        val size = if (group == GROUP_MODP2048) 256 else 128
        val y = (keyPair.public as DHPublicKey).y.toByteArray()
        val trimmed = y.dropWhile { it.toInt() == 0 }.toByteArray()
        val value = if (trimmed.size > size) trimmed.copyOfRange(trimmed.size - size, trimmed.size) else trimmed
        val out = ByteArray(size)
        value.copyInto(out, size - value.size)
        return out
    }

    /**
     * New key pair for the given group with generator 2, drawn from the shared secureRandom.
     */
    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class)
    private fun generateDh(group: Int): KeyPair {
        val prime = BigInteger(if (group == GROUP_MODP2048) GROUP_MODP2048_PRIME else GROUP_MODP1024_PRIME, 16)
        val spec = DHParameterSpec(prime, BigInteger.valueOf(2L))
        val generator = KeyPairGenerator.getInstance("DH")
        generator.initialize(spec, secureRandom)
        return generator.generateKeyPair()
    }

    /**
     * NAT-D is Crypto.sha1(CKY-I | CKY-R | 4-byte IPv4 | 2-byte port). It depends on
     * responderCookies, so it is only meaningful after the first reply.
     */
    private fun natDetectionHash(address: Inet4Address, port: Int): ByteArray =
        Crypto.sha1(concat(cookies, responderCookies, address.address, shortToBytes(port)))

    /**
     * 8-byte blocks for 3DES and 16 for everything else, including the value 0 before phase 1 has
     * chosen a cipher.
     */
    private fun blockSize(): Int = if (encryptionTransform == ENCR_3DES) 8 else 16

    /**
     * Chains the payloads and zero-pads them to a whole block (e.g. 45 bytes → 48 for AES). It
     * then encrypts with currentIv and sets currentIv to the last ciphertext block, which becomes
     * the IV for decrypting the next reply.
     */
    @Throws(IkeException::class)
    private fun encryptPayloads(items: List<Pair<Int, ByteArray>>): ByteArray {
        val blockSize = blockSize()
        val plain = chain(items)
        val padded = plain.copyOf((plain.size + blockSize - 1) / blockSize * blockSize)
        if (currentIv.size < blockSize) throw IkeException("IKE: нет IV для шифрования")
        val encrypted = Crypto.cbc(true, encryptionKey, currentIv.copyOf(blockSize), padded)
        currentIv = encrypted.copyOfRange(encrypted.size - blockSize, encrypted.size)
        return encrypted
    }

    /**
     * Rejects empty bodies and bodies that are not whole blocks, then decrypts with currentIv. It
     * advances currentIv to the last ciphertext block and keeps the plaintext in lastPlain for the
     * Quick Mode hash check.
     */
    @Throws(IkeException::class)
    private fun decryptPayloads(message: IkeMessage): List<Pair<Int, ByteArray>> {
        val blockSize = blockSize()
        if (message.body.isEmpty() || message.body.size % blockSize != 0) {
            throw IkeException("IKE: некорректный зашифрованный пакет")
        }
        if (currentIv.size < blockSize) throw IkeException("IKE: нет IV для расшифровки")
        val plain = Crypto.cbc(false, encryptionKey, currentIv.copyOf(blockSize), message.body)
        currentIv = message.body.copyOfRange(message.body.size - blockSize, message.body.size)
        lastPlain = plain
        return parsePayloads(plain, message.nextPayload)
    }

    /**
     * Picks the socket from serverPort. Both sockets are connected, to 500 and 4500, so the packet
     * carries no address.
     */
    private fun sendIke(message: ByteArray) {
        val socket = if (serverPort == IKE_NAT_PORT) natSocket else ikeSocket
        // На порту 4500 перед IKE идёт non-ESP маркер из 4 нулевых байт.
        val packet = if (serverPort == IKE_NAT_PORT) concat(ByteArray(4), message) else message
        socket.send(DatagramPacket(packet, packet.size))
    }

    /**
     * Отправляет сообщение и ждёт ответ с тем же обменом и message id, перебирая
     * порты 500/4500 (по два раза на порт).
     */
    private fun sendAndWait(
        message: ByteArray,
        exchange: Int,
        messageId: Int,
        stage: String,
        predicate: (IkeMessage) -> Boolean = { true },
    ): IkeMessage {
        // When NAT has already been detected, 4500 is tried first. Each port gets two sends with a
        // 2.5 s wait each, so there are up to four sends and about 10 s before giving up.
        val ports = if (natDetected) listOf(IKE_NAT_PORT, IKE_PORT) else listOf(IKE_PORT, IKE_NAT_PORT)
        for (port in ports) {
            for (attempt in 0 until 2) {
                // serverPort is set again before every send, because a reply on an earlier try may
                // have changed it.
                serverPort = port
                sendIke(message)
                val deadline = System.currentTimeMillis() + 2500
                while (System.currentTimeMillis() < deadline) {
                    // The remaining time is kept at 1 ms or more, since a socket timeout of 0
                    // would block without limit. A null result (timeout or port unreachable) ends
                    // this wait.
                    val reply = receiveIke((deadline - System.currentTimeMillis()).toInt().coerceAtLeast(1)) ?: break
                    if (reply.exchange == exchange && reply.messageId == messageId) {
                        // A reply with the same exchange and id but another initiator cookie is
                        // ignored without logging.
                        if (!reply.initiatorCookies.contentEquals(cookies)) continue
                        // A matching reply that fails the predicate is logged. A fatal
                        // notification in it aborts; anything else keeps waiting.
                        if (!predicate(reply)) {
                            val fatal = reportUnexpectedIke(reply)
                            if (fatal != null) throw IkeException("IKE: сервер отклонил запрос ($fatal)")
                            continue
                        }
                        // A reply whose first payload is Notify ends in IkeException from
                        // handleNotification.
                        if (reply.nextPayload == PAYLOAD_NOTIFY) handleNotification(reply.body)
                        return reply
                    }
                    // Unrelated packets are logged and can still abort the exchange when they
                    // carry a fatal notification.
                    val fatal = reportUnexpectedIke(reply)
                    if (fatal != null) throw IkeException("IKE: сервер отклонил запрос ($fatal)")
                }
                // An ICMP port unreachable skips the second attempt on this port and moves on to
                // the next port.
                if (portUnreachable) {
                    portUnreachable = false
                    log("$stage: UDP $port закрыт (ICMP Port Unreachable)")
                    break
                }
                if (attempt == 0 && ports.size > 1) log("$stage: нет ответа, повтор (UDP $port)")
            }
        }
        // Only the IKE auth stage gets the PSK message; every other stage reports the server
        // address and the ports tried.
        throw IkeException(
            if (stage == "IKE auth") {
                "IKE auth: сервер не принял ключ (UDP ${ports.joinToString("/")}). " +
                    "Проверьте предварительный ключ PSK — при неверном ключе сервер молча отбрасывает ответ."
            } else {
                "$stage: сервер ${serverIp.hostAddress} не ответил (UDP ${ports.joinToString("/")}). " +
                    "Проверьте адрес сервера, доступность сети и что на нём включён L2TP/IPSec PSK (IKEv1)."
            }
        )
    }

    /**
     * Returns the next IKE version-1 message from the server, or null on timeout or ICMP port
     * unreachable. It skips packets from other addresses, single 0xFF keepalives, data under 28
     * bytes after a 4-byte zero marker is stripped, and anything that fails to parse.
     */
    @Throws(IOException::class)
    private fun receiveIke(timeoutMs: Int): IkeMessage? {
        val socket = if (serverPort == IKE_NAT_PORT) natSocket else ikeSocket
        socket.soTimeout = timeoutMs
        // One 65535-byte buffer is reused, and each accepted packet is copied out of it.
        val buffer = ByteArray(65535)
        while (true) {
            val packet = DatagramPacket(buffer, 65535)
            try {
                socket.receive(packet)
            } catch (e: SocketTimeoutException) {
                return null
            } catch (e: PortUnreachableException) {
                portUnreachable = true
                return null
            }
            if (packet.address != serverIp) continue
            var data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
            // Одиночный байт 0xFF — NAT-T keepalive.
            if (data.size == 1 && (data[0].toInt() and 0xff) == 0xff) continue
            if (data.size >= 4 && isZero(data, 4)) data = data.copyOfRange(4, data.size)
            // 28 bytes is the fixed header that ikeMessage writes, so shorter data cannot be a
            // message.
            if (data.size < 28) continue
            val message = runCatching { parseIkeMessage(data) }.getOrNull()
            if (message == null || message.version != IKE_VERSION_1) continue
            serverPort = packet.port
            return message
        }
    }

    /**
     * Пишет в журнал неожиданный IKE-пакет; зашифрованный пробует расшифровать
     * сохранёнными IV. Возвращает имя фатального уведомления, если оно найдено.
     */
    private fun reportUnexpectedIke(message: IkeMessage): String? {
        // Builds a one-line summary. For encrypted bodies that are whole blocks, it tries each
        // saved IV that is long enough, in the order p1, m5out, m5in, q1, q2, q3. For a non-zero
        // message id it tries Crypto.sha1(IV | id) first and then the IV as it is; for id 0, only
        // the IV. The first decryption that parses as a chain is logged, and its fatal
        // notification name, if any, is returned.
        val exchangeName = when (message.exchange) {
            EXCHANGE_MAIN -> "Main Mode"
            EXCHANGE_INFO -> "Informational"
            EXCHANGE_QUICK -> "Quick Mode"
            else -> "обмен ${message.exchange}"
        }
        val summary = "IKE: $exchangeName mid=${message.messageId} next=${message.nextPayload} ${message.body.size} Б"
        if (message.flags and FLAG_ENCRYPTED == 0 || message.body.isEmpty()) {
            log("$summary, без шифрования")
            return null
        }
        val blockSize = blockSize()
        if (message.body.size % blockSize != 0) {
            log("$summary, не кратно длине блока")
            return null
        }
        val candidates = buildList {
            if (phaseOneIv.size >= blockSize) add("p1" to phaseOneIv)
            if (mm5Iv.size >= blockSize) add("m5out" to mm5Iv)
            if (mm5InIv.size >= blockSize) add("m5in" to mm5InIv)
            if (qm1Iv.size >= blockSize) add("q1" to qm1Iv)
            // q2 is whatever currentIv holds at this moment, so what it matches depends on how far
            // the exchange has gone.
            if (currentIv.size >= blockSize) add("q2" to currentIv)
            if (qm3Iv.size >= blockSize) add("q3" to qm3Iv)
        }
        for ((name, iv) in candidates) {
            val variants = if (message.messageId == 0) {
                listOf("$name chain" to iv)
            } else {
                listOf(
                    "$name hash" to Crypto.sha1(concat(iv, intToBytes(message.messageId))).copyOf(blockSize),
                    "$name raw" to iv,
                )
            }
            for ((label, variantIv) in variants) {
                val plain = runCatching { Crypto.cbc(false, encryptionKey, variantIv, message.body) }.getOrNull()
                    ?: continue
                val strict = validateChain(plain, message.nextPayload, blockSize, requireZeroPadding = true)
                val payloads = strict
                    ?: validateChain(plain, message.nextPayload, blockSize, requireZeroPadding = false)
                    ?: continue
                // Strict parsing expects zero padding; a match that only passes with loose padding
                // is marked in the log.
                val paddingNote = if (strict == null) ", padding не нулевой" else ""
                val notifies = payloads.filter { it.first == PAYLOAD_NOTIFY }.map { describeNotify(it.second) }
                // Up to the first 24 plaintext bytes in hex, for manual inspection.
                val head = plain.copyOfRange(0, minOf(plain.size, 24)).joinToString("") { "%02x".format(it) }
                val details = if (notifies.isEmpty()) {
                    "payloads ${payloads.map { "${it.first}:${it.second.size}" }}"
                } else {
                    notifies.joinToString("; ")
                }
                log("$summary ($label$paddingNote) — $details [$head]")
                // Returns on the first variant that parses, even when it holds no Notify; later
                // IVs are not tried.
                return fatalNotifyName(payloads)
            }
        }
        log("$summary, не расшифрован")
        return null
    }

    /**
     * Returns the name of the first Notify whose type is one of the listed error codes (e.g. 14 →
     * INVALID-KEY-INFORMATION, 24 → INVALID-HASH). Other types, DPD among them, are not treated as
     * fatal.
     */
    private fun fatalNotifyName(payloads: List<Pair<Int, ByteArray>>): String? {
        for ((type, body) in payloads) {
            if (type != PAYLOAD_NOTIFY) continue
            when (notifyType(body)) {
                1, 7, 8, 9, 10, 11, 14, 17, 18, 24 -> return notificationName(notifyType(body))
            }
        }
        return null
    }

    /** Разбирает цепочку payload'ов; null, если структура или padding некорректны. */
    private fun validateChain(
        plain: ByteArray,
        firstType: Int,
        block: Int,
        requireZeroPadding: Boolean,
    ): List<Pair<Int, ByteArray>>? {
        // Walks generic payload headers: next type at byte 0 and length at bytes 2-3, counting the
        // 4-byte header; bodies are copied without it. It fails on a header past the end, a length
        // under 4 or past the end, or an empty chain. Example: block 16 with a 48-byte plaintext
        // and one 40-byte payload leaves 8 spare bytes, which passes; with requireZeroPadding, all
        // 8 must be zero.
        val result = mutableListOf<Pair<Int, ByteArray>>()
        var offset = 0
        var type = firstType
        while (type != PAYLOAD_NONE) {
            val bodyStart = offset + 4
            if (bodyStart > plain.size) return null
            val next = plain[offset].toInt() and 0xff
            val length = ((plain[offset + 2].toInt() and 0xff) shl 8) or (plain[offset + 3].toInt() and 0xff)
            if (length < 4) return null
            offset += length
            if (offset > plain.size) return null
            result.add(type to plain.copyOfRange(bodyStart, offset))
            type = next
        }
        if (result.isEmpty()) return null
        // Padding is always less than a whole block, so 16 or more spare bytes under AES mean the
        // chain was misread.
        if (plain.size - offset >= block) return null
        if (requireZeroPadding) {
            for (i in offset until plain.size) {
                if (plain[i].toInt() != 0) return null
            }
        }
        return result
    }

    /**
     * Formats a Notify body: protocol at byte 4, SPI size at byte 5 and type at bytes 6-7, then
     * the SPI and at most 8 data bytes in hex. A body under 8 bytes gives a short placeholder.
     */
    private fun describeNotify(body: ByteArray): String {
        if (body.size < 8) return "notify? ${body.size} Б"
        val protocol = body[4].toInt() and 0xff
        val spiSize = body[5].toInt() and 0xff
        val type = ((body[6].toInt() and 0xff) shl 8) or (body[7].toInt() and 0xff)
        val spiEnd = spiSize + 8
        val spi = body.copyOfRange(8, minOf(body.size, spiEnd)).joinToString("") { "%02x".format(it) }
        val data = body.copyOfRange(minOf(body.size, spiEnd), minOf(body.size, spiSize + 16))
            .joinToString("") { "%02x".format(it) }
        return (notificationName(type) + " type=0x%04x proto=" + protocol + " spi=%s data=%s").format(type, spi, data)
    }

    /**
     * Always throws, naming the Notify type read from bytes 6-7 of the body.
     */
    @Throws(IkeException::class)
    private fun handleNotification(body: ByteArray) {
        val reader = ByteReader(body)
        reader.u32()
        reader.u8()
        val spiSize = reader.u8()
        val type = reader.u16()
        if (spiSize > 0 && reader.has(spiSize)) reader.skip(spiSize)
        throw IkeException("IKE: сервер отклонил запрос (${notificationName(type)})")
    }

    /**
     * 28-byte header: both cookies, next payload, version, exchange, flags and message id, then
     * the total length including the header, e.g. a 100-byte body gives 128.
     */
    private fun ikeMessage(nextPayload: Int, exchange: Int, messageId: Int, flags: Int, body: ByteArray): ByteArray {
        val writer = ByteWriter()
        writer.bytes(cookies)
        writer.bytes(responderCookies)
        writer.u8(nextPayload)
        writer.u8(IKE_VERSION_1)
        writer.u8(exchange)
        writer.u8(flags)
        writer.u32(messageId.toLong())
        writer.u32((body.size + 28).toLong())
        writer.bytes(body)
        return writer.toByteArray()
    }

    /**
     * Phase-1 transform attributes, all in short form: cipher, a 128-bit key length for AES-CBC
     * only, SHA1, PSK authentication and the DH group. No lifetime attribute is sent.
     */
    private fun transformAttributes(encryption: Int, group: Int): List<ByteArray> = buildList {
        add(attr16(ENCRYPTION_ALGORITHM, encryption))
        if (encryption == ENCR_AES_CBC) add(attr16(IKE_KEY_LENGTH, 128))
        add(attr16(HASH_ALGORITHM, HASH_SHA1_IKE))
        add(attr16(AUTHENTICATION_METHOD, AUTH_PSK))
        add(attr16(GROUP_DESCRIPTION, group))
    }

    /**
     * Attribute, payload, exchange and notification numbers written to and read from the wire; the
     * non-private ones can be read through the companion.
     */
    companion object {
        private const val IKE_PORT = 500
        private const val IKE_NAT_PORT = 4500
        /**
         * Major version 1 in the high nibble, minor version 0.
         */
        private const val IKE_VERSION_1 = 0x10

        private const val AUTHENTICATION_METHOD = 3
        private const val AUTH_ALGORITHM = 5
        private const val AUTH_HMAC_SHA1 = 2
        const val AUTH_PSK = 1
        private const val ENCAPSULATION_MODE = 4
        private const val ENCRYPTION_ALGORITHM = 1
        const val ENCR_3DES = 5
        const val ENCR_AES_CBC = 7
        const val ESP_3DES = 3
        const val ESP_AES = 12
        private const val EXCHANGE_INFO = 5
        private const val EXCHANGE_MAIN = 2
        private const val EXCHANGE_QUICK = 32
        private const val FLAG_ENCRYPTED = 1
        private const val GROUP_DESCRIPTION = 4
        const val GROUP_MODP1024 = 2
        /**
         * Hex primes parsed as base-16 BigInteger by generateDh and computeDhSecret; any group
         * other than GROUP_MODP2048 selects this one.
         */
        private const val GROUP_MODP1024_PRIME =
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF"
        const val GROUP_MODP2048 = 14
        private const val GROUP_MODP2048_PRIME =
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AACAA68FFFFFFFFFFFFFFFF"
        private const val HASH_ALGORITHM = 2
        const val HASH_SHA1_IKE = 2
        private const val IKE_KEY_LENGTH = 14
        private const val KEY_LENGTH = 6
        private const val L2TP_PORT = 1701
        /**
         * Turned into bytes with hexToBytes for the only Vendor ID payload in message 1.
         */
        private const val NAT_T_VENDOR_ID = "4a131c81070358455c5728f20e95452f"
        private const val NOTIFY_DPD_R_U_THERE = 36136
        private const val NOTIFY_DPD_R_U_THERE_ACK = 36137
        private const val PAYLOAD_HASH = 8
        private const val PAYLOAD_ID = 5
        private const val PAYLOAD_KE = 4
        private const val PAYLOAD_NAT_D = 20
        private const val PAYLOAD_NAT_D_DRAFT = 19
        private const val PAYLOAD_NAT_OA = 21
        private const val PAYLOAD_NONCE = 10
        private const val PAYLOAD_NONE = 0
        private const val PAYLOAD_NOTIFY = 11
        private const val PAYLOAD_PROPOSAL = 2
        private const val PAYLOAD_SA = 1
        private const val PAYLOAD_TRANSFORM = 3
        private const val PAYLOAD_VID = 13
        /**
         * Same number as GROUP_MODP1024, so PFS always uses the 1024-bit prime.
         */
        private const val PFS_GROUP = 2
        private const val PROTO_ESP = 3
        private const val PROTO_ISAKMP = 1
        private const val PROTO_UDP = 17
        private const val SA_LIFE_DURATION = 2
        private const val SA_LIFE_TYPE = 1
        const val TRANSFORM_KEY_IKE = 1
        private const val TRANSPORT_MODE = 2

        // Атрибут в коротком формате (TV): старший бит типа установлен.
        private fun attr16(type: Int, value: Int): ByteArray =
            ByteWriter().u16(type or 0x8000).u16(value).toByteArray()

        // Атрибут в длинном формате (TLV) с 4-байтным значением.
        private fun attr32(type: Int, value: Long): ByteArray =
            ByteWriter().u16(type).u16(4).u32(value).toByteArray()

        /**
         * Transform payload: number, transform id, two reserved bytes, then the attributes. The
         * length counts the 4-byte generic header, e.g. four short attributes (16 bytes) give 24.
         */
        private fun transformPayload(next: Int, number: Int, transformId: Int, attributes: List<ByteArray>): ByteArray {
            val writer = ByteWriter().u8(number).u8(transformId).u16(0)
            for (attribute in attributes) writer.bytes(attribute)
            val length = writer.size + 4
            return ByteWriter().u8(next).u8(0).u16(length).bytes(writer.toByteArray()).toByteArray()
        }

        /**
         * Proposal payload: number, protocol, SPI size (0 when spi is null), transform count, SPI,
         * then the transforms; the length includes the generic header.
         */
        private fun proposalPayload(
            next: Int,
            number: Int,
            protocolId: Int,
            spi: ByteArray?,
            transforms: List<ByteArray>,
        ): ByteArray {
            val writer = ByteWriter().u8(number).u8(protocolId).u8(spi?.size ?: 0).u8(transforms.size)
            if (spi != null) writer.bytes(spi)
            for (transform in transforms) writer.bytes(transform)
            val length = writer.size + 4
            return ByteWriter().u8(next).u8(0).u16(length).bytes(writer.toByteArray()).toByteArray()
        }

        /**
         * Wraps an SA body in a generic header; the length is the body size plus 4.
         */
        private fun saPayload(next: Int, body: ByteArray): ByteArray {
            val length = body.size + 4
            return ByteWriter().u8(next).u8(0).u16(length).bytes(body).toByteArray()
        }

        // DOI IPsec, ситуация SIT_IDENTITY_ONLY.
        private fun saBody(proposals: List<ByteArray>): ByteArray {
            // The proposals follow the 8-byte DOI/situation prefix unchanged.
            val writer = ByteWriter().u32(1).u32(1)
            for (proposal in proposals) writer.bytes(proposal)
            return writer.toByteArray()
        }

        /**
         * Generic payload header (next type, reserved zero, length = body + 4) in front of the
         * body.
         */
        private fun payload(next: Int, body: ByteArray, encrypted: Boolean): ByteArray {
            val length = body.size + 4
            return ByteWriter().u8(next).u8(0).u16(length).bytes(body).toByteArray()
        }

        private fun vendorIdPayload(next: Int, body: ByteArray): ByteArray = payload(next, body, false)

        /**
         * Works on copies, so the callers' arrays keep their first byte. Example: [(KE, a),
         * (NONCE, b)] gives a with byte 0 = NONCE and b with byte 0 = 0. An empty list yields an
         * empty array.
         */
        private fun chain(items: List<Pair<Int, ByteArray>>): ByteArray {
            if (items.isEmpty()) return ByteArray(0)
            val parts = items.map { it.second.copyOf(it.second.size) }
            // В первый байт каждого payload'а записывается тип следующего.
            for (i in 0 until parts.size - 1) parts[i][0] = items[i + 1].first.toByte()
            parts.last()[0] = 0
            return concat(*parts.toTypedArray())
        }

        /**
         * ID body: type 1, protocol, port and 4-byte address. The defaults 0/0 are used in Main
         * Mode, and UDP/1701 in Quick Mode.
         */
        private fun identificationBody(address: Inet4Address, protocol: Int = 0, port: Int = 0): ByteArray =
            ByteWriter().u8(1).u8(protocol).u16(port).ipv4(address).toByteArray()

        /**
         * Same layout as the Main Mode ID body: type 1, zeros, then the address.
         */
        private fun natOaBody(address: Inet4Address): ByteArray =
            ByteWriter().u8(1).u8(0).u16(0).ipv4(address).toByteArray()

        /**
         * Reads the address from a NAT-OA body that has type 1 and at least 8 bytes; anything else
         * gives null.
         */
        private fun natOaAddress(body: ByteArray): String? {
            if (body.size < 8 || (body[0].toInt() and 0xff) != 1) return null
            return runCatching { InetAddress.getByAddress(body.copyOfRange(4, 8)).hostAddress }.getOrNull()
        }

        /**
         * Big-endian, e.g. 0x01020304 → 01 02 03 04.
         */
        private fun intToBytes(value: Int): ByteArray = byteArrayOf(
            (value ushr 24).toByte(),
            (value ushr 16).toByte(),
            (value ushr 8).toByte(),
            value.toByte(),
        )

        /**
         * Low 16 bits, big-endian, e.g. 4500 → 0x11 0x94.
         */
        private fun shortToBytes(value: Int): ByteArray = byteArrayOf((value ushr 8).toByte(), value.toByte())

        /**
         * Any id other than 3DES is reported as AES-128.
         */
        private fun encryptionName(id: Int): String = if (id == ENCR_3DES) "3DES" else "AES-128"

        /**
         * Names for the types this class logs; any other type becomes NOTIFY-<number>.
         */
        private fun notificationName(type: Int): String = when (type) {
            1 -> "INVALID-PAYLOAD-TYPE"
            2 -> "DOI-NOT-SUPPORTED"
            7 -> "INVALID-PROTOCOL-ID"
            8 -> "INVALID-SPI"
            9 -> "INVALID-TRANSFORM-ID"
            10 -> "INVALID-ATTRIBUTES"
            11 -> "NO-PROPOSAL-CHOSEN"
            14 -> "INVALID-KEY-INFORMATION"
            17 -> "BAD-ID-INFORMATION"
            18 -> "BAD-SPI"
            24 -> "INVALID-HASH"
            25 -> "BAD-DOI"
            NOTIFY_DPD_R_U_THERE -> "R-U-THERE"
            NOTIFY_DPD_R_U_THERE_ACK -> "R-U-THERE-ACK"
            else -> "NOTIFY-$type"
        }
    }
}
