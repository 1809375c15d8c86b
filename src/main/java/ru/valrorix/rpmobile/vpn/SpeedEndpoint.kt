/*
 * Immutable endpoint record pairing a download URL with its byte count; uploadUrl defaults to
 * null.
 */
package ru.valrorix.rpmobile.vpn

data class SpeedEndpoint(
    val id: String,
    val name: String,
    val host: String,
    val downloadUrl: String,
    val downloadBytes: Long,
    val uploadUrl: String? = null,
    val note: String = "",
)
