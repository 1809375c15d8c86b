/*
 * Holds split-tunnel options; the defaults leave it disabled, with no domains, DNS servers or
 * apps.
 */
package ru.valrorix.rpmobile.data

data class SplitTunnelSettings(
    val enabled: Boolean = false,
    val domains: List<String> = emptyList(),
    val dnsServers: List<String> = emptyList(),
    val appMode: AppSplitMode = AppSplitMode.OFF,
    val apps: List<String> = emptyList(),
)
