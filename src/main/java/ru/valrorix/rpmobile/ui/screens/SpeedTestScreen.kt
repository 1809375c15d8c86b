/*
 * Builds the speed-test screen from values read off VpnViewModel: the selected endpoint, the
 * endpoint list, the bypass flag, the route label, the result, the running flag, the stage and the
 * error. User actions go back through the view model's methods: select, remove, run, cancel and
 * toggling the bypass switch. Remembered local state drives the endpoint dropdown, whose width
 * follows the text field, and the add-endpoint dialog, whose URL and error states are shared with
 * helper composables. While a test runs, endpoint choice and the bypass switch are disabled, and
 * the run button is replaced by a progress row and a cancel button.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Locale
import ru.valrorix.rpmobile.ui.VpnViewModel
import ru.valrorix.rpmobile.ui.theme.appSwitchColors
import ru.valrorix.rpmobile.vpn.SpeedEndpoint

/**
 * The opt-in is needed because Material3 marks TopAppBar as experimental. The endpoint, result and
 * running flag are read once into locals at the start of each composition, so every branch below
 * sees the same values within one pass.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SpeedTestScreen(viewModel: VpnViewModel) {
    val endpoint = viewModel.speedEndpoint
    val result = viewModel.speedTestResult
    val running = viewModel.speedTestRunning
    var expanded by remember { mutableStateOf(false) }
    // This is the field width in pixels, set by onSizeChanged after layout. The menu opens only
    // from a click on the laid-out field, so it normally reads the measured width rather than the
    // starting 0.
    var fieldWidth by remember { mutableIntStateOf(0) }
    // These three are held as State objects rather than delegated vars so they can be handed to
    // the dialog helpers, which read and write the same values this screen resets.
    val addEndpointDialog = remember { mutableStateOf(false) }
    val endpointUrl = remember { mutableStateOf("") }
    val addError = remember { mutableStateOf<String?>(null) }
    Scaffold(
        topBar = { TopAppBar(title = { Text("Тест скорости") }) },
    ) { inner ->
        Column(
            modifier = Modifier.fillMaxSize().padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The same caption also serves as the field's own label below.
            Text("Площадка замера", style = MaterialTheme.typography.titleSmall)
            // The Box lets the clickable overlay match the text field's size and anchors the
            // dropdown to the field.
            Box(modifier = Modifier.fillMaxWidth()) {
                // The field only displays the chosen endpoint's name, so typing does nothing. With
                // no endpoint, the value is empty and the placeholder shows instead.
                OutlinedTextField(
                    value = endpoint?.name.orEmpty(),
                    onValueChange = {},
                    readOnly = true,
                    enabled = !running,
                    singleLine = true,
                    modifier = Modifier
                        .fillMaxWidth()
                        .onSizeChanged { fieldWidth = it.width },
                    label = { Text("Площадка замера") },
                    placeholder = { Text("Выберите площадку") },
                    trailingIcon = {
                        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                    },
                )
                // Overlay over the read-only field that opens the endpoint menu
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clip(MaterialTheme.shapes.extraSmall)
                        .clickable(
                            enabled = !running,
                            onClickLabel = "Открыть список площадок замера",
                        ) { expanded = true },
                )
                // The pixel width is converted to dp with the current density, so the menu lines
                // up with the field. For example, 1080 px at density 3 gives 360.dp. The height is
                // capped at 280.dp.
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                    modifier = Modifier
                        .width(with(LocalDensity.current) { fieldWidth.toDp() })
                        .heightIn(max = 280.dp),
                ) {
                    // The saved endpoints are listed in their stored order, followed by the
                    // entry that adds a custom one.
                    for (e in viewModel.speedEndpoints) {
                        // Each row's second line joins the host and note with " · " after dropping
                        // blank parts. A host "a.example" with a blank note shows just
                        // "a.example"; with the note "fast" it shows "a.example · fast".
                        DropdownMenuItem(
                            text = {
                                Column(modifier = Modifier.fillMaxWidth()) {
                                    // The endpoint equal (==) to the current selection is drawn
                                    // semibold to mark it in the list.
                                    Text(
                                        e.name,
                                        fontWeight = if (e == endpoint) FontWeight.SemiBold
                                        else FontWeight.Normal,
                                    )
                                    // Kept to one line with an ellipsis so a long host or note
                                    // cannot make the rows taller.
                                    Text(
                                        listOf(e.host, e.note).filter { it.isNotBlank() }.joinToString(" · "),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            },
                            onClick = { viewModel.selectSpeedEndpoint(e); expanded = false },
                            // Only an endpoint the user added can be removed from the list.
                            trailingIcon = if (!e.id.startsWith("custom:")) null else {
                                { IconButton(onClick = { viewModel.removeSpeedEndpoint(e.id) }) { Icon(Icons.Default.Close, "Удалить площадку") } }
                            },
                        )
                    }
                    // Opening the dialog clears the previous URL and error first, so text from an
                    // earlier attempt or a dismissed dialog does not reappear.
                    DropdownMenuItem(
                        text = {
                            Text(
                                "Добавить площадку…",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        onClick = {
                            expanded = false
                            addError.value = null
                            endpointUrl.value = ""
                            addEndpointDialog.value = true
                        },
                    )
                }

                // Dismissing only hides the dialog. The leftover URL text is cleared the next time
                // it opens from the menu entry above.
                if (addEndpointDialog.value) {
                    // The field, confirm and cancel helpers get the same state objects, so
                    // whatever they set in endpointUrl, addError and addEndpointDialog is what
                    // this screen reads.
                    AlertDialog(
                        onDismissRequest = { addEndpointDialog.value = false },
                        title = { Text("Пользовательская площадка") },
                        text = {
                            SpeedTestEndpointField(
                                endpointUrl, addError,
                                label = { Text("URL загрузки") },
                                placeholder = { Text("https://example.com/download") },
                            )
                        },
                        confirmButton = {
                            SpeedTestAddButton(viewModel, endpointUrl, addEndpointDialog, addError) { Text("Добавить") }
                        },
                        dismissButton = {
                            SpeedTestCancelButton(addEndpointDialog) { Text("Отмена") }
                        },
                    )
                }
            }
            // The bypass row has its texts in a weighted column, which takes the remaining width
            // and pushes the switch to the end.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Без VPN", style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "Замер в обход активного подключения",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The switch passes the new Boolean straight to updateSpeedBypassVpn. It is locked
                // while a test runs so the route cannot change mid-measurement.
                Switch(
                    checked = viewModel.speedBypassVpn,
                    onCheckedChange = viewModel::updateSpeedBypassVpn,
                    enabled = !running,
                    colors = appSwitchColors(),
                )
            }
            // This label describes the route as currently set. It is compared with the result's
            // own route label below.
            Text(
                viewModel.speedRouteLabel,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Each value shows "—" until a result exists.
            Card(modifier = Modifier.fillMaxWidth()) { SpeedTestResultCard(result) }
            // The note appears only when the last result was measured on a different route from
            // the current one, for example after flipping the bypass switch once a test has
            // finished.
            if (result != null && result.routeLabel != viewModel.speedRouteLabel) {
                Text(
                    "Замер выполнен: ${result.routeLabel}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Only one of the two controls exists at a time: the progress row with a cancel button
            // while running, or the run button otherwise.
            if (running) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.padding(horizontal = 4.dp)) {
                    // A small 18.dp spinner with a 2.dp stroke is sized to sit beside a line of
                    // body text.
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(12.dp))
                    // When the view model has no stage name yet, a fixed preparation word is shown
                    // instead.
                    Text("Замер: ${viewModel.speedTestStage ?: "подготовка"}…",
                        style = MaterialTheme.typography.bodySmall)
                }
                // Cancelling goes through cancelSpeedTest. The running flag, and so this branch,
                // changes only when the view model updates it.
                OutlinedButton(
                    onClick = viewModel::cancelSpeedTest,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) { Text("Отменить замер") }
            } else {
                // The run button is disabled until an endpoint is selected, so runSpeedTest is
                // never started from here without one.
                Button(
                    onClick = viewModel::runSpeedTest,
                    enabled = endpoint != null,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) {
                    // The icon has no content description because the button's text already names
                    // the action.
                    Icon(Icons.Default.Bolt, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Запустить замер")
                }
            }
            // The error line depends only on speedTestError being non-null, so it can show
            // alongside a result or during a new run.
            viewModel.speedTestError?.let {
                Text("Ошибка: $it",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error)
            }
            // This card holds only fixed explanatory text and reads nothing from the view model.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text("Как проводится замер",
                        style = MaterialTheme.typography.titleSmall)
                    // The sizes and methods named in these strings are plain text; nothing in this
                    // screen checks them against what the test actually does.
                    val bullets = listOf(
                        "Берём вайтлистовый endpoint (Cloudflare, Яндекс, VK).",
                        "Скачиваем ~8 МБ блоб, измеряем Мбит/с.",
                        "Загружаем 4 МБ POST’ом, меряем upload.",
                        "Ping = маленький GET латентности.",
                        "Throttling: VPN обычно бьёт по прямому, но при MitM / DPI spoof’е цифры совпадают — это и есть признак антиспуфинга.",
                    )
                    // Each bullet is a row with a marker and wrapping text. The top padding on the
                    // marker aligns it with the first line of a wrapped bullet.
                    for (b in bullets) {
                        Row(modifier = Modifier.padding(vertical = 2.dp)) {
                            Text("•", modifier = Modifier.padding(end = 6.dp, top = 2.dp))
                            Text(b, style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
            // This spacer adds a small gap at the bottom, on top of the 12.dp spacing between
            // items, so the last card does not touch the scroll edge.
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Metric stacks the value large in the primary colour, then its unit, then the title, all centred.
 * Callers place it through modifier, for example with a weight inside a Row.
 */
@Composable
internal fun Metric(
    title: String,
    value: String,
    unit: String,
    modifier: Modifier = Modifier,
    note: String? = null,
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.primary)
        Text(unit, style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(4.dp))
        Text(title, style = MaterialTheme.typography.bodySmall)
        // A note line is added only for a non-null note. An empty string would still add an empty
        // line.
        if (note != null) {
            Text(note, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Formats with exactly `decimals` digits after the point using the device locale. For example,
 * 7.25.format(1) gives "7.3", or "7,3" with a decimal comma.
 */
internal fun Double.format(decimals: Int): String =
    String.format(Locale.getDefault(), "%.${decimals}f", this)
