package ru.valrorix.rpmobile.vpn

import android.net.Uri
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Ссылка шлюза (текст его QR-кода) и маяк обнаружения в локальной сети — одного вида:
 * `rpmobile://share?host=…&port=…&pass=…&id=…&sig=…`. В маяке пароля нет, вместо него подпись
 * HMAC-SHA256 паролем шлюза: телефон, знающий пароль, узнаёт по ней свой доверенный шлюз.
 */
object ShareLink {
    private const val SCHEME = "rpmobile"
    private const val AUTHORITY = "share"

    fun encode(target: ShareTarget): String =
        Uri.Builder()
            .scheme(SCHEME)
            .authority(AUTHORITY)
            .appendQueryParameter("host", target.host)
            .appendQueryParameter("port", target.port.toString())
            .apply {
                // Empty fields are left out: a beacon carries no password, a QR code no signature.
                if (target.password.isNotEmpty()) appendQueryParameter("pass", target.password)
                if (target.gatewayId.isNotEmpty()) appendQueryParameter("id", target.gatewayId)
                if (target.signature.isNotEmpty()) appendQueryParameter("sig", target.signature)
            }
            .build()
            .toString()

    /** Цель из ссылки или маяка; null — текст не ссылка шлюза RPmobile. */
    fun decode(raw: String): ShareTarget? {
        val uri = Uri.parse(raw.trim())
        if (uri.scheme != SCHEME || uri.authority != AUTHORITY) return null
        val host = uri.getQueryParameter("host")?.takeIf { it.isNotBlank() } ?: return null
        val port = uri.getQueryParameter("port")?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        return ShareTarget(
            host = host,
            port = port,
            password = uri.getQueryParameter("pass").orEmpty(),
            gatewayId = uri.getQueryParameter("id").orEmpty(),
            signature = uri.getQueryParameter("sig").orEmpty(),
        )
    }

    /** Маяк шлюза: та же цель без пароля, подписанная им. */
    fun signBeacon(target: ShareTarget, password: String): ShareTarget =
        target.copy(password = "", signature = signature(target, password))

    /** Подписан ли маяк паролем [password]; подпись покрывает адрес, порт и id шлюза. */
    fun verifyBeacon(target: ShareTarget, password: String): Boolean =
        password.isNotEmpty() && target.signature.isNotEmpty() &&
            MessageDigest.isEqual(signature(target, password).toByteArray(), target.signature.toByteArray())

    private fun signature(target: ShareTarget, password: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(password.toByteArray(), "HmacSHA256"))
        val digest = mac.doFinal("${target.host}:${target.port}:${target.gatewayId}".toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
