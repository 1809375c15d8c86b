/*
 * A named WireGuard profile kept as an id, a display name and raw text.
 */
package ru.valrorix.rpmobile.data

data class WireGuardProfile(
    val id: String,
    val name: String,
    val text: String,
)
