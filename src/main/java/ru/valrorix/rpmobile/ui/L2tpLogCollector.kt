package ru.valrorix.rpmobile.ui

import kotlinx.coroutines.flow.FlowCollector

/** Приёмник лога L2TP: передаёт его в [VpnViewModel.l2tpLog]. */
internal class L2tpLogCollector(private val viewModel: VpnViewModel) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        // The whole list is replaced each time; lines are not appended.
        viewModel.l2tpLog = value
    }
}
