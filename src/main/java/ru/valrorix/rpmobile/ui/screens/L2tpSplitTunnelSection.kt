/*
 * Shows read-only status text for split tunnelling on the L2TP screen, chosen from the view
 * model's split settings each time the section composes. Nothing is edited here; the enabled flag
 * and the domain list are only read.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.valrorix.rpmobile.ui.VpnViewModel

/** Раздельный туннель для L2TP — домены из «Маршруты». */
internal class L2tpSplitTunnelSection(private val viewModel: VpnViewModel) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(16.dp)) {
            Text("Раздельный туннель", style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.height(8.dp))
            // When split tunnelling is enabled, the count comes from domains.size, so three
            // domains are reported as a list of 3 domains; when it is disabled, the text says all
            // traffic goes through L2TP.
            Text(
                if (viewModel.splitSettings.enabled) {
                    "Активен. Список из ${viewModel.splitSettings.domains.size} доменов задан на вкладке «Маршруты» " +
                        "и применяется к L2TP так же, как к WireGuard: в VPN-интерфейс добавляются только адреса этих доменов."
                } else {
                    "Выключен — весь трафик идёт через L2TP. Включите его на вкладке «Маршруты», " +
                        "чтобы направлять в туннель только выбранные домены."
                },
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
