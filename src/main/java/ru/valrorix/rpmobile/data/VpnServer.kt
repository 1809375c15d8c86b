/*
 * Describes one server by host, a free-text protocol name and an optional port.
 */
package ru.valrorix.rpmobile.data

data class VpnServer(
    val host: String,
    val protocol: String,
    val port: Int? = null,
)
