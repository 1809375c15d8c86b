package ru.valrorix.rpmobile.vpn.l2tp

/**
 * Manually entered ESP-SA parameters: the two SPIs and one key pair used in both directions.
 */
class ManualSaConfig(
    val clientSpi: Int,
    val serverSpi: Int,
    /** Encryption key, same in both directions: 16 bytes AES-128 / 32 bytes AES-256. */
    val encKey: ByteArray,
    /** Authentication key, same in both directions: 8 to 64 bytes. */
    val authKey: ByteArray,
) {
    /** Converts to an [EspSa] using the same keys in both directions. */
    fun toEspSa(): EspSa = EspSa(
        serverSpi,
        clientSpi,
        encKey,
        authKey,
        encKey,
        authKey,
        IkeV1Session.ESP_AES,
        IkeV1Session.HASH_SHA1_IKE,
        UDP_PORT,
    )

    companion object {
        const val UDP_PORT = 4500

        /**
         * @throws IllegalArgumentException with a human-readable message.
         */
        fun parse(clientSpiHex: String, serverSpiHex: String, encKeyHex: String, authKeyHex: String): ManualSaConfig {
            val client = parseSpi(clientSpiHex, "SPI клиента")
            val server = parseSpi(serverSpiHex, "SPI сервера")
            // The two directions must be told apart by SPI, so equal values are rejected.
            require(client != server) { "SPI клиента и сервера должны различаться" }

            val enc = parseHex(encKeyHex, "Ключ шифрования")
            require(enc.size == 16 || enc.size == 32) {
                "Ключ шифрования: нужен AES-128 (16 байт) или AES-256 (32 байта), сейчас ${enc.size}"
            }
            val auth = parseHex(authKeyHex, "Ключ аутентификации")
            require(auth.size in 8..64) {
                "Ключ аутентификации: от 8 до 64 байт, сейчас ${auth.size}"
            }
            return ManualSaConfig(client, server, enc, auth)
        }

        private fun parseSpi(value: String, label: String): Int {
            val bytes = parseHex(value, label)
            // Exactly 4 bytes are required, so leading zeros must be written out: "01" is rejected
            // and "00000001" gives 1.
            require(bytes.size == 4) { "$label: нужно 8 hex-символов (4 байта)" }
            // Big-endian: "0A0B0C0D" gives 0x0A0B0C0D; values with the top bit set come out
            // negative, e.g. "FFFFFFFF" gives -1.
            val spi = bytes.fold(0) { acc, byte -> (acc shl 8) or (byte.toInt() and 0xFF) }
            require(spi != 0) { "$label не может быть нулевым" }
            return spi
        }

        private fun parseHex(value: String, label: String): ByteArray {
            // Separators are removed before the prefix check, so "0x12:34-56" becomes "123456".
            val hex = value.filterNot { it.isWhitespace() || it == ':' || it == '-' }
                .removePrefix("0x").removePrefix("0X")
            // Also catches input made only of separators or just "0x".
            require(hex.isNotEmpty()) { "$label не задан" }
            require(hex.length % 2 == 0) { "$label: нечётное число hex-символов" }
            require(hex.all { Character.digit(it, 16) >= 0 }) { "$label: допустимы только символы 0-9 и A-F" }
            return ByteArray(hex.length / 2) { i ->
                ((Character.digit(hex[i * 2], 16) shl 4) or Character.digit(hex[i * 2 + 1], 16)).toByte()
            }
        }
    }
}
