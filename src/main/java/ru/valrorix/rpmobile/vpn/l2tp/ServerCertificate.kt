/*
 * Immutable record of a server certificate's names, issuer, expiry and SHA-256 string.
 */
package ru.valrorix.rpmobile.vpn.l2tp

data class ServerCertificate(
    val host: String,
    val subject: String,
    val issuer: String,
    val dnsNames: List<String>,
    val notAfter: Long,
    val sha256: String,
)
