/*
 * Shows the VPN section as a tab row above one content pane, where the selected index decides
 * which screen is composed below the tabs. The index lives in local state seeded from initialTab,
 * and each tab click both changes it and reports it through onTabChanged so the caller can restore
 * it later.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ru.valrorix.rpmobile.data.VpnProtocol
import ru.valrorix.rpmobile.ui.VpnViewModel

/**
 * The VPN section, one tab per protocol plus the split-tunnel routes. initialTab and onTabChanged
 * carry the tab index: 0 WireGuard, 1 L2TP/IPsec, 2 SSTP, 3 «Маршруты» (Home opens 1 or 2 to show
 * that protocol's connection log).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VpnScreen(
    viewModel: VpnViewModel,
    onNavigateToAdd: () -> Unit,
    initialTab: Int,
    onTabChanged: (Int) -> Unit,
) {
    // Keyed on initialTab, so a new index from the caller resets the selection; out-of-range
    // values are clamped, e.g. 7 becomes 3 and -1 becomes 0.
    var tab by remember(initialTab) { mutableIntStateOf(initialTab.coerceIn(0, VPN_TABS.lastIndex)) }
    Scaffold(topBar = { TopAppBar(title = { Text("VPN") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = tab) {
                VPN_TABS.forEachIndexed { index, title ->
                    Tab(
                        selected = tab == index,
                        onClick = { tab = index; onTabChanged(index) },
                        text = { Text(title) },
                    )
                }
            }
            // Indices 1 and 2 share one screen that differs only by the protocol passed; any other
            // index falls to the routes screen.
            when (tab) {
                0 -> WireGuardScreen(viewModel, onAdd = onNavigateToAdd, showTopBar = false)
                1 -> L2tpScreen(viewModel, VpnProtocol.L2TP)
                2 -> L2tpScreen(viewModel, VpnProtocol.SSTP)
                else -> SplitTunnelScreen(viewModel, showTopBar = false)
            }
        }
    }
}

/**
 * Order here fixes the tab indices used by the when above.
 */
private val VPN_TABS = listOf("WireGuard", "L2TP/IPsec", "SSTP", "Маршруты")
