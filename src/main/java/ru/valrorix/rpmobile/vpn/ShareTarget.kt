/*
 * Immutable host and port, with password, gatewayId and signature defaulting to empty.
 */
package ru.valrorix.rpmobile.vpn

data class ShareTarget(
    val host: String,
    val port: Int,
    val password: String = "",
    val gatewayId: String = "",
    val signature: String = "",
)
