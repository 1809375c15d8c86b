/*
 * Lays out the settings hub as a scrolling list of rows, each of which only calls its navigation
 * callback. The screen holds no state of its own. The one live value is the account row's
 * subtitle, which reads viewModel.accountLinked during composition.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AltRoute
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material.icons.outlined.WifiTethering
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import ru.valrorix.rpmobile.ui.VpnViewModel

/** The settings hub: one row for each sub-screen. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: VpnViewModel,
    onNavigateToVpn: () -> Unit,
    onNavigateToSplit: () -> Unit,
    onNavigateToShare: () -> Unit,
    onNavigateToBackup: () -> Unit,
    onNavigateToUpdate: () -> Unit,
    onNavigateToAccount: () -> Unit,
) {
    Scaffold(topBar = { TopAppBar(title = { Text("Настройки") }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            SettingsRow(Icons.Outlined.VpnKey, "VPN-подключения", "WireGuard, L2TP/IPsec и SSTP", onNavigateToVpn)
            SettingsRow(Icons.Outlined.AltRoute, "Маршруты", "Домены, DNS и приложения через VPN", onNavigateToSplit)
            SettingsRow(Icons.Outlined.WifiTethering, "Раздача VPN", "Другие телефоны через этот", onNavigateToShare)
            SettingsRow(Icons.Outlined.Backup, "Резервная копия", "Экспорт и импорт настроек", onNavigateToBackup)
            SettingsRow(Icons.Outlined.SystemUpdate, "Обновление", "Проверить новую версию", onNavigateToUpdate)
            // The subtitle switches between linked and not linked from viewModel.accountLinked. It
            // is read during composition, so it follows that value when the screen recomposes.
            SettingsRow(
                Icons.Outlined.AccountCircle,
                "Аккаунт",
                if (viewModel.accountLinked) "Подключён" else "Не подключён",
                onNavigateToAccount,
            )
        }
    }
}

/**
 * Makes one settings row: the whole ListItem is the click target, not only the text. The icon has
 * no content description because the title already names the row for accessibility.
 */
@Composable
private fun SettingsRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = { Text(subtitle) },
        leadingContent = { Icon(icon, contentDescription = null) },
        modifier = Modifier.clickable(onClick = onClick),
    )
    // A divider follows every row, including the last one in the list.
    HorizontalDivider()
}
