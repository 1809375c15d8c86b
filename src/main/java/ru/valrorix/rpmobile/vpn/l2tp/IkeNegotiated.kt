package ru.valrorix.rpmobile.vpn.l2tp

import java.net.DatagramSocket

/**
 * Итог IKE-переговоров: ESP SA и UDP-сокет.
 */
internal class IkeNegotiated(
    val sa: EspSa,
    /** UDP-сокет для ESP-транспорта. */
    val socket: DatagramSocket,
)
