package ru.valrorix.rpmobile.vpn.l2tp

import java.net.Inet4Address

interface TunnelListener {
    /** Тоннель поднят; [assignedIp] — выданный адрес, [dns] — DNS-серверы. */
    fun onTunnelUp(assignedIp: Inet4Address, dns: List<Inet4Address>)

    /**
     * Готовый IPv4-пакет из тоннеля.
     */
    fun onIpPacket(packet: ByteArray)

    fun onFailure(message: String)

    /**
     * Ошибка проверки сертификата сервера. По умолчанию передаётся в [onFailure].
     */
    fun onCertificateFailure(certificate: ServerCertificate, message: String) {
        // Implementations that override only onFailure still receive certificate errors.
        onFailure(message)
    }
}
