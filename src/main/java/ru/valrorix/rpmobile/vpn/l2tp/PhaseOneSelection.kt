package ru.valrorix.rpmobile.vpn.l2tp

/**
 * Private, so only code in this file can create one.
 */
private data class PhaseOneSelection(
    val encryption: Int,
    val hash: Int,
    val auth: Int,
    val group: Int,
)
