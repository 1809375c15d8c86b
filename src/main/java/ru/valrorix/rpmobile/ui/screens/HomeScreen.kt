package ru.valrorix.rpmobile.ui.screens

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.wireguard.android.backend.Tunnel
import ru.valrorix.rpmobile.data.SelectedProtocol
import ru.valrorix.rpmobile.ui.ServerRackIcon
import ru.valrorix.rpmobile.ui.SpeedGaugeIcon
import ru.valrorix.rpmobile.ui.VpnViewModel
import ru.valrorix.rpmobile.vpn.l2tp.L2tpState

/** VpnScreen's tab of a protocol: 0 WireGuard, 1 L2TP/IPsec, 2 SSTP (each with its profile and log). */
internal fun vpnTabFor(protocol: SelectedProtocol): Int = when (protocol) {
    SelectedProtocol.WIREGUARD -> 0
    SelectedProtocol.L2TP -> 1
    SelectedProtocol.SSTP -> 2
}

/**
 * The dashboard: the «Защита» tile for the selected protocol, live traffic while a tunnel is up,
 * the account summary and the links to add a config, the account and the connection log.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: VpnViewModel,
    onShowLog: (Int) -> Unit,
    onNavigateToAdd: () -> Unit,
    onNavigateToAccount: () -> Unit,
) {
    val context = LocalContext.current
    val protocol = viewModel.selectedProtocol
    val target = viewModel.dashboardTarget
    // As on the WireGuard screen, anything but RESULT_OK from the consent dialog is an error.
    val consentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) viewModel.connectSelected() else viewModel.showError("Без разрешения системы VPN подключить нельзя")
    }
    // The selected protocol's own tunnel decides between connect and disconnect.
    val selectedUp = when (protocol) {
        SelectedProtocol.WIREGUARD -> viewModel.connectionState == Tunnel.State.UP
        else -> viewModel.l2tpActive
    }
    val vpnUp = viewModel.vpnUp
    DisposableEffect(vpnUp) {
        if (vpnUp) viewModel.startTunnelStats()
        onDispose { viewModel.stopTunnelStats() }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("RPmobile") }) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Защита", style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for ((value, label) in listOf(SelectedProtocol.L2TP to "L2TP", SelectedProtocol.SSTP to "SSTP", SelectedProtocol.WIREGUARD to "WireGuard")) {
                            FilterChip(selected = protocol == value, onClick = { viewModel.selectProtocol(value) }, label = { Text(label) })
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(ServerRackIcon, contentDescription = null)
                        Text(target.label, style = MaterialTheme.typography.bodyLarge)
                    }
                    val status = viewModel.l2tpStatus
                    Text(
                        when {
                            protocol != SelectedProtocol.WIREGUARD && status.phase == L2tpState.Phase.CONNECTING -> "Подключение: ${status.step}"
                            protocol != SelectedProtocol.WIREGUARD && status.phase == L2tpState.Phase.ERROR -> "Ошибка: ${status.step}"
                            selectedUp -> "Подключено" + (if (protocol != SelectedProtocol.WIREGUARD) status.address?.let { ", адрес $it" }.orEmpty() else "")
                            vpnUp -> "Подключён другой VPN"
                            else -> "Не подключено"
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    viewModel.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (selectedUp) {
                            Button(onClick = {
                                if (protocol == SelectedProtocol.WIREGUARD) viewModel.disconnect() else viewModel.disconnectL2tp()
                            }) { Text("Отключить") }
                        } else {
                            Button(enabled = target.ready, onClick = {
                                viewModel.clearError()
                                // prepare returns null when the app already holds VPN consent.
                                val consent = VpnService.prepare(context)
                                if (consent == null) viewModel.connectSelected() else consentLauncher.launch(consent)
                            }) { Text("Подключить") }
                        }
                        OutlinedButton(onClick = { onShowLog(vpnTabFor(protocol)) }) {
                            Text(if (target.ready) "Журнал" else "Настроить")
                        }
                    }
                }
            }

            if (vpnUp) {
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Icon(SpeedGaugeIcon, contentDescription = null)
                        val stats = viewModel.tunnelStats
                        Text(
                            if (stats == null) "Трафик: нет данных" else "Получено ${bytesLabel(stats.rxBytes)} · отправлено ${bytesLabel(stats.txBytes)}",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            Card(
                Modifier.fillMaxWidth().clickable(onClick = onNavigateToAccount),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Аккаунт", style = MaterialTheme.typography.titleMedium)
                    val info = viewModel.accountInfo
                    val pkg = viewModel.selectedPackage
                    when {
                        !viewModel.accountLinked && info == null -> Text("Не подключён — войдите, чтобы получить параметры доступа")
                        pkg == null -> Text("Активных пакетов нет")
                        else -> {
                            Text(pkg.plan ?: pkg.orderNumber?.let { "Заказ №$it" } ?: "Пакет")
                            pkg.server?.let { Text("Сервер: $it", style = MaterialTheme.typography.bodySmall) }
                            Text(expiryLabel(pkg.daysLeft, pkg.expiresText), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    info?.balance?.let { Text("Баланс: $it", style = MaterialTheme.typography.bodySmall) }
                }
            }

            OutlinedButton(onClick = onNavigateToAdd, modifier = Modifier.fillMaxWidth()) { Text("Добавить конфигурацию WireGuard") }
        }
    }
}

private fun bytesLabel(bytes: Long): String = when {
    bytes >= 1L shl 30 -> "%.1f ГБ".format(bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> "%.1f МБ".format(bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> "%.1f КБ".format(bytes / (1L shl 10).toDouble())
    else -> "$bytes Б"
}

internal fun expiryLabel(daysLeft: Long?, expiresText: String?): String = when {
    daysLeft == null -> expiresText?.let { "Доступ до $it" } ?: "Срок не указан"
    daysLeft < 0 -> "Срок истёк"
    daysLeft == 0L -> "Заканчивается сегодня"
    else -> "Осталось дней: $daysLeft"
}
