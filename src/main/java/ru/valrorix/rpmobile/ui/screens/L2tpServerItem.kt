/*
 * Renders items[index] as a ServerRow for an indexed lazy list, with selectedServer as the
 * selected host and l2tpServerSelect as the handler.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.valrorix.rpmobile.data.VpnServer
import ru.valrorix.rpmobile.ui.VpnViewModel

/**
 * Index must lie within items; the handler is remembered per viewModel only, so swapping message
 * alone reuses the old one.
 */
@Composable
private fun l2tpServerItem(
    items: List<VpnServer>,
    viewModel: VpnViewModel,
    selectedServer: String?,
    message: MutableState<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
        val server = items[index]
        ServerRow(
            viewModel = viewModel,
            server = server,
            selectedHost = selectedServer,
            onSelect = remember(viewModel) { l2tpServerSelect(viewModel, message) },
        )
    }
