/*
 * Snapshot of tunnel byte counters, the last handshake time and the sampling time.
 */
package ru.valrorix.rpmobile.data

data class TunnelStats(
    val rxBytes: Long,
    val txBytes: Long,
    val latestHandshakeMillis: Long,
    val sampledAt: Long,
)
