package ru.valrorix.rpmobile.vpn

data class TrustedShareGateway(
    val id: String,
    val host: String,
    val port: Int,
    val password: String,
)

/**
 * The saved gateway for [target]: by the beacon's stable gateway id when it has one (found even
 * after the gateway's address changed), else by host (case-insensitive) and port.
 */
fun findTrustedGateway(gateways: List<TrustedShareGateway>, target: ShareTarget): TrustedShareGateway? =
    gateways.firstOrNull { target.gatewayId.isNotBlank() && it.id == target.gatewayId }
        ?: gateways.firstOrNull { it.host.equals(target.host.trim(), ignoreCase = true) && it.port == target.port }
