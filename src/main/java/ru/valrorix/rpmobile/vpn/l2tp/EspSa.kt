package ru.valrorix.rpmobile.vpn.l2tp

/**
 * ESP SA в обе стороны. Inbound — SA, которую выбрали мы (её SPI сервер ставит в пакеты к нам,
 * ключи выведены из неё); outbound — SA сервера. [encryptionTransform] — ESP transform ID
 * (3 — 3DES, 12 — AES), [hashAlgorithm] — номер хеша IKE для HMAC (ICV 12 байт), [udpPort] —
 * порт сервера для ESP в UDP.
 */
class EspSa(
    val inboundSpi: Int,
    val outboundSpi: Int,
    val inboundEncKey: ByteArray,
    val inboundAuthKey: ByteArray,
    val outboundEncKey: ByteArray,
    val outboundAuthKey: ByteArray,
    val encryptionTransform: Int,
    val hashAlgorithm: Int,
    val udpPort: Int,
)
