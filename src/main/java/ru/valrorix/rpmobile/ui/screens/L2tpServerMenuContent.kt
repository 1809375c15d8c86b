/*
 * Renders the body of an L2TP server picker inside a column: a search field, a row that asks the
 * view model to refresh the server list, an optional sync message, the grouped host list filtered
 * by the query, and an entry that opens the add-server dialog. The function keeps no state of its
 * own. Every selection, expansion, query and dialog flag is a MutableState owned by the caller and
 * written directly from click handlers. Sync progress, groups and per-host statuses are read from
 * the view model on each recomposition, so the list follows whatever the view model currently
 * holds.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.valrorix.rpmobile.data.ServerStatus
import ru.valrorix.rpmobile.ui.VpnViewModel
import ru.valrorix.rpmobile.ui.theme.activeClusterGreen
import ru.valrorix.rpmobile.ui.theme.clusterTitleYellow

/**
 * Declared on ColumnScope so each item is emitted straight into the caller's column rather than
 * wrapped in a container of its own.
 */
@Composable
internal fun ColumnScope.L2tpServerMenuContent(
    viewModel: VpnViewModel,
    serverQuery: MutableState<String>,
    server: MutableState<String>,
    serverExpanded: MutableState<Boolean>,
    newServerHost: MutableState<String>,
    addServerError: MutableState<String?>,
    addServerDialog: MutableState<Boolean>,
) {
    // The query is applied to the host list below on every change and is cleared when a host is
    // picked.
    OutlinedTextField(
        value = serverQuery.value,
        onValueChange = { serverQuery.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        singleLine = true,
        placeholder = { Text("Поиск сервера", style = MaterialTheme.typography.bodySmall) },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null, modifier = Modifier.size(16.dp)) },
        textStyle = MaterialTheme.typography.bodySmall,
    )

    // Clicks are disabled while serverSyncRunning is true, so a second refresh cannot start until
    // the view model clears that flag.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = !viewModel.serverSyncRunning) { viewModel.refreshServerList() }
            .heightIn(min = 36.dp)
            .padding(horizontal = 12.dp),
    ) {
        // The spinner, the label text and the disabled click all switch on the same flag, so
        // progress is shown exactly while refresh is blocked.
        if (viewModel.serverSyncRunning) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            Icon(
                Icons.Filled.Refresh,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
        Spacer(Modifier.width(8.dp))
        Text(
            text = if (viewModel.serverSyncRunning) "Обновляю список с serverlist.example…"
            else "Обновить с serverlist.example",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // Appears only while the view model holds a non-null message. The padding lines it up with the
    // row above.
    viewModel.serverSyncMessage?.let { status ->
        Text(
            text = status,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
        )
    }

    // Keep only hosts matching the query; groups left without hosts are hidden.
    val q = serverQuery.value.trim().ifEmpty { null }
    // Filtering works on copies made by group.copy, so viewModel.serverGroups is never modified. A
    // blank or whitespace-only query becomes null and keeps every host. For example, the query
    // "de" keeps a host containing "DE", because the match ignores case.
    val filteredGroups = viewModel.serverGroups.map { group ->
        group.copy(hosts = group.hosts.filter { host ->
            q == null || host.contains(q, ignoreCase = true)
        })
    }.filter { it.hosts.isNotEmpty() }

    filteredGroups.forEach { group ->
        Text(
            text = group.title,
            style = MaterialTheme.typography.labelMedium,
            color = clusterTitleYellow,
            modifier = Modifier.padding(start = 12.dp, top = 10.dp, bottom = 2.dp),
        )
        group.hosts.forEach { host ->
            val status = viewModel.serverStatuses[host]
            val selected = host == server.value
            // OFFLINE is checked first, so a selected host that is offline is drawn in the error
            // color, not green. A null status falls through to the selected or default color.
            val textColor = when {
                status == ServerStatus.OFFLINE -> MaterialTheme.colorScheme.error
                selected -> activeClusterGreen
                else -> MaterialTheme.colorScheme.onSurface
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Picking a host also collapses the menu and resets the search, so the
                        // full list is back the next time it opens.
                        server.value = host
                        serverExpanded.value = false
                        serverQuery.value = ""
                    }
                    .heightIn(min = 36.dp)
                    .padding(start = 12.dp, end = 4.dp),
            ) {
                // The dot color comes from serverStatusDotColor, which also receives null for
                // hosts without a status.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .background(color = serverStatusDotColor(status), shape = CircleShape),
                )
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the host name the leftover width, so the delete button stays at
                // the row's end. Long names are cut to one line.
                Text(
                    text = host,
                    color = textColor,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 8.dp),
                )
                // Delete is its own clickable Box inside the row, so a tap on it removes the host
                // instead of selecting it.
                Box(
                    modifier = Modifier
                        .size(32.dp)
                        .clickable {
                            viewModel.removeServerHost(host)
                            // Clears the selection when the removed host was selected, so server
                            // never names a deleted host. The menu stays open.
                            if (server.value == host) server.value = ""
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Delete,
                        contentDescription = "Удалить $host",
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }

    Box(
        contentAlignment = Alignment.CenterStart,
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Closes the menu and resets the input and error before showing the dialog, so the
                // dialog never opens with text or an error left over from an earlier attempt.
                serverExpanded.value = false
                newServerHost.value = ""
                addServerError.value = null
                addServerDialog.value = true
            }
            .heightIn(min = 36.dp)
            .padding(horizontal = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Filled.Add,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Добавить сервер",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
