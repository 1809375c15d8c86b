/*
 * A label that shows busy text while the view model's split check is running and a prompt to check
 * domains the rest of the time.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.valrorix.rpmobile.ui.VpnViewModel

internal class SplitCheckLabel(
    private val viewModel: VpnViewModel,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = if (viewModel.splitCheckRunning) "Проверяем…" else "Проверить домены",
        )
    }
}
