package ru.valrorix.rpmobile.vpn.l2tp

/** Алгоритмы фазы 1, выбранные сервером (см. parsePhaseOneSa). */
internal data class PhaseOneSelection(
    val encryption: Int,
    val hash: Int,
    val auth: Int,
    val group: Int,
)
