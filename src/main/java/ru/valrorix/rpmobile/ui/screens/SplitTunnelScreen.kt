/*
 * Edits the split-tunnel settings in a local form and hands them to the view model only when the
 * save button is pressed, so typing alone applies nothing. Every form field is seeded from
 * viewModel.splitSettings and keyed on that object, so a new settings value resets the whole form.
 * The view model also supplies the error text, the installed app list for the picker, the
 * domain-check state and its results, all of which this screen only displays. The check and copy
 * buttons take no form values, and Copy IP is enabled by the saved domain list rather than the
 * edited text.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.valrorix.rpmobile.data.AppSplitMode
import ru.valrorix.rpmobile.ui.VpnViewModel
import ru.valrorix.rpmobile.ui.theme.appSwitchColors

/**
 * The split tunnel («Маршруты»): which domains go through the VPN, the DNS servers for them, the
 * per-app mode with its app picker, and a check of the saved domains. It serves WireGuard and
 * L2TP/SSTP alike.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SplitTunnelScreen(viewModel: VpnViewModel, showTopBar: Boolean = true) {
    val settings = viewModel.splitSettings
    val clipboard = LocalClipboardManager.current
    // A composition-bound scope: the copy action launched in it is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The form starts over from the saved settings whenever they change (a save, a backup import).
    var enabled by remember(settings) { mutableStateOf(settings.enabled) }
    // Domains are joined one per line and DNS servers by ", ". For example, ["a.com", "b.org"]
    // becomes "a.com\nb.org". Save passes the raw text back, so parsing the fields is the view
    // model's job.
    var domainsText by remember(settings) { mutableStateOf(settings.domains.joinToString("\n")) }
    var dnsText by remember(settings) { mutableStateOf(settings.dnsServers.joinToString(", ")) }
    var appMode by remember(settings) { mutableStateOf(settings.appMode) }
    // Kept as a MutableState object rather than a delegated var, so the same holder can be passed
    // whole to the picker's item content. The button count and the save call both read its value.
    val selectedApps = remember(settings) { mutableStateOf(settings.apps) }
    // Not keyed on settings, so the picker and the status message survive a settings change.
    var pickerOpen by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // With showTopBar false, the caller can show this screen without its own bar. The Scaffold
    // padding still applies.
    Scaffold(topBar = { if (showTopBar) TopAppBar(title = { Text("Маршруты") }) }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            viewModel.error?.let {
                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Text(it, modifier = Modifier.padding(16.dp))
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Раздельный туннель", style = MaterialTheme.typography.titleSmall)
                            Text(
                                "Через VPN идут только адреса доменов из списка, остальной трафик — напрямую",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Toggling only changes the local enabled value; nothing is applied until
                        // save.
                        Switch(checked = enabled, onCheckedChange = { enabled = it }, colors = appSwitchColors())
                    }
                    OutlinedTextField(
                        domainsText, { domainsText = it },
                        label = { Text("Домены") },
                        supportingText = { Text("По одному в строке; # — комментарий") },
                        minLines = 4,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        dnsText, { dnsText = it },
                        label = { Text("DNS-серверы") },
                        supportingText = { Text("IP-адреса; пусто — DNS сервера VPN") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Приложения", style = MaterialTheme.typography.titleSmall)
                    // The order of APP_MODES is the order of the radio rows. Making each row
                    // selectable lets a tap anywhere on it pick the mode.
                    APP_MODES.forEach { (mode, label) ->
                        Row(
                            Modifier.fillMaxWidth().selectable(selected = appMode == mode, onClick = { appMode = mode }),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = appMode == mode, onClick = { appMode = mode })
                            Text(label, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    // The picker button is hidden when the mode is OFF. The chosen apps are still
                    // kept and still passed to saveSplitTunnel.
                    if (appMode != AppSplitMode.OFF) {
                        OutlinedButton(onClick = { pickerOpen = true }, modifier = Modifier.fillMaxWidth()) {
                            Text("Выбрать приложения (${selectedApps.value.size})")
                        }
                    }
                }
            }
            // On failure the message is cleared, so an earlier "saved" note does not sit beside a
            // new error.
            Button(
                onClick = {
                    // On failure the view model has put the reason into error.
                    val saved = viewModel.saveSplitTunnel(enabled, domainsText, dnsText, appMode, selectedApps.value)
                    message = if (saved) "Настройки сохранены" else null
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Сохранить") }
            message?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }

            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Проверка сохранённых доменов", style = MaterialTheme.typography.titleSmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The button is disabled while splitCheckRunning is true, so a second
                        // check cannot start during a run. Its label comes from SplitCheckLabel,
                        // invoked in the button's row scope.
                        OutlinedButton(
                            onClick = { viewModel.checkSplitDomains() },
                            enabled = !viewModel.splitCheckRunning,
                        ) { SplitCheckLabel(viewModel).invoke(this) }
                        // Enabled only when the saved list has domains. Domains typed but not yet
                        // saved do not enable it.
                        OutlinedButton(
                            onClick = { scope.launch(block = ResolveDomainsAction(viewModel, clipboard)) },
                            enabled = settings.domains.isNotEmpty(),
                        ) { Text("Копировать IP") }
                    }
                    // When splitResolution is null, no results are shown. Otherwise each resolved
                    // domain lists its addresses joined by commas, and each failed domain shows
                    // its reason in the error colour.
                    viewModel.splitResolution?.let { resolution ->
                        resolution.addresses.forEach { (domain, ips) ->
                            Text("$domain — ${ips.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                        }
                        resolution.failed.forEach { (domain, reason) ->
                            Text("$domain — $reason", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
            }
        }
    }

    if (pickerOpen) {
        // The effect sits inside the if, so it leaves composition when the picker closes. As a
        // result, the app list is reloaded each time the picker opens.
        LaunchedEffect(Unit) { viewModel.loadInstalledApps() }
        AlertDialog(
            onDismissRequest = { pickerOpen = false },
            title = { Text("Приложения") },
            text = {
                val apps = viewModel.installedApps
                when {
                    // Loading is checked first, so an empty list during a load shows the spinner
                    // and not the "none found" text.
                    viewModel.appsLoading -> CircularProgressIndicator()
                    apps.isEmpty() -> Text("Приложения не найдены")
                    else -> LazyColumn(Modifier.heightIn(max = 400.dp)) {
                        // Rows are keyed by packageName so they keep their identity if the list
                        // changes. LazyColumn requires these keys to be unique.
                        items(apps.size, key = { apps[it].packageName }) { index -> AppItemContent(apps, selectedApps).invoke(this, index) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { pickerOpen = false }) { Text("Готово") } },
        )
    }
}

/**
 * Pairs each app mode with its radio label, with OFF listed first.
 */
private val APP_MODES = listOf(
    AppSplitMode.OFF to "Все приложения",
    AppSplitMode.ONLY_SELECTED to "Только выбранные — через VPN",
    AppSplitMode.EXCEPT_SELECTED to "Все, кроме выбранных",
)
