/*
 * Builds a row-scoped refresh button that starts a server check in the view model.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import ru.valrorix.rpmobile.ui.VpnViewModel

/**
 * The button is disabled while checkingServers is true, so this button cannot start another check
 * until that flag clears.
 */
@Composable
private fun ServersRefreshAction(
    viewModel: VpnViewModel,
): @Composable RowScope.() -> Unit = {
    IconButton(
        enabled = !viewModel.checkingServers,
        onClick = { viewModel.checkServers() },
    ) {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Обновить",
        )
    }
}
