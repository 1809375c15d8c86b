/*
 * Immutable value pairing client and server SPI strings with encryption and authentication key
 * strings, compared field by field.
 */
package ru.valrorix.rpmobile.data

data class ManualSa(
    val clientSpi: String,
    val serverSpi: String,
    val encKey: String,
    val authKey: String
)
