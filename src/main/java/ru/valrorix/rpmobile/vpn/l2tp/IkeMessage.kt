package ru.valrorix.rpmobile.vpn.l2tp

/** Сообщение IKE: поля заголовка и тело. */
internal data class IkeMessage(
    val initiatorCookies: ByteArray,
    val responderCookies: ByteArray,
    val nextPayload: Int,
    val version: Int,
    val exchange: Int,
    val flags: Int,
    val messageId: Int,
    val body: ByteArray,
)
