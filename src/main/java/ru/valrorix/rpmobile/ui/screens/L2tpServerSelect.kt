/*
 * Selects a host through the view model and puts its returned notice, or a confirmation when null,
 * into message.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.runtime.MutableState
import ru.valrorix.rpmobile.ui.VpnViewModel

internal fun l2tpServerSelect(
    viewModel: VpnViewModel,
    message: MutableState<String>,
) = { host: String ->
        val notice = viewModel.selectServerForCurrentProtocol(host)
        message.value = notice ?: "Сервер выбран: $host"
    }
