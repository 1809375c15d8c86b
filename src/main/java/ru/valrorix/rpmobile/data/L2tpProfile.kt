/*
 * Holds L2TP connection settings: IPsec on by default, protocol L2TP, PSK not remembered.
 */
package ru.valrorix.rpmobile.data

data class L2tpProfile(
    val server: String,
    val username: String,
    val password: String,
    val psk: String,
    val useIpsec: Boolean = true,
    val manualSa: ManualSa? = null,
    val protocol: VpnProtocol = VpnProtocol.L2TP,
    val rememberPsk: Boolean = false,
)
