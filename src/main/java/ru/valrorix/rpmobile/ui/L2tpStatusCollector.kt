/*
 * Receives each L2TP status emitted by a flow and writes it to the view model's l2tpStatus,
 * replacing the previous value.
 */
package ru.valrorix.rpmobile.ui

import kotlinx.coroutines.flow.FlowCollector
import ru.valrorix.rpmobile.vpn.l2tp.L2tpState

/** Приёмник статуса L2TP: передаёт его в [VpnViewModel.l2tpStatus]. */
internal class L2tpStatusCollector(private val viewModel: VpnViewModel) :
    FlowCollector<L2tpState.Status> {
    override suspend fun emit(value: L2tpState.Status) {
        viewModel.l2tpStatus = value
    }
}
