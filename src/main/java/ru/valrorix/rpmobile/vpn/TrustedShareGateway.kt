package ru.valrorix.rpmobile.vpn

data class TrustedShareGateway(
    val id: String,
    val host: String,
    val port: Int,
    val password: String,
)
