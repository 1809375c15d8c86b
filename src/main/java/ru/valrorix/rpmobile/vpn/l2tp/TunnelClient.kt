package ru.valrorix.rpmobile.vpn.l2tp

/** MTU TUN по умолчанию. */
const val DEFAULT_TUN_MTU = 1400

/**
 * Абстракция тоннеля, переносящего IP-пакеты.
 */
interface TunnelClient {
    /**
     * Pushes a packet read from TUN out into the tunnel.
     */
    fun sendIpPacket(packet: ByteArray)

    /**
     * Запускает тоннель.
     */
    fun start()

    /**
     * Останавливает тоннель.
     */
    fun stop()

    /** MTU для TUN-интерфейса. */
    val mtu: Int
        get() = DEFAULT_TUN_MTU
}
