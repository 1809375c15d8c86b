/*
 * Shows the server picker: a top bar with check-all and auto-best actions, a row of filter pills,
 * an optional status line, and a lazy list that splits the static vpnServers list into a WireGuard
 * section and a section for everything else. Each row looks up its status, latency and favorite
 * flag in the VpnViewModel by host. Tapping a row passes the host to selectVpnServer, and the
 * result becomes the status line. The filter and the status message are local remembered state.
 * Favorites and latencies live in the view model and drive both the row badges and the FAVORITES
 * and FASTEST filtering.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.valrorix.rpmobile.data.SelectedProtocol
import ru.valrorix.rpmobile.data.ServerStatus
import ru.valrorix.rpmobile.data.VpnServer
import ru.valrorix.rpmobile.data.vpnServers
import ru.valrorix.rpmobile.ui.VpnViewModel
import ru.valrorix.rpmobile.ui.theme.accentCyan
import ru.valrorix.rpmobile.ui.theme.errorRed
import ru.valrorix.rpmobile.ui.theme.successGreen
import ru.valrorix.rpmobile.ui.theme.warningAmber

/**
 * The opt-in is needed because Material3's TopAppBar is experimental. The effect is keyed on Unit,
 * so it runs a server check each time this screen enters composition, not on every recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServersScreen(viewModel: VpnViewModel) {
    // Auto-check servers on screen open
    LaunchedEffect(Unit) {
        viewModel.checkServers()
    }

    // The filter is kept with remember, not saved state, so it returns to ALL when the screen
    // leaves composition and comes back.
    var filter by remember { mutableStateOf(ServerFilter.ALL) }
    // Null hides the status line entirely.
    var statusMessage by remember { mutableStateOf<String?>(null) }
    // The checkmark host is the server of the profile for the active protocol. A missing profile,
    // or WIREGUARD, gives null, so no row is marked as selected.
    val selected = when (viewModel.selectedProtocol) {
        SelectedProtocol.L2TP -> viewModel.l2tpProfile?.server
        SelectedProtocol.SSTP -> viewModel.sstpProfile?.server
        SelectedProtocol.WIREGUARD -> null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Серверы") },
                actions = {
                    TextButton(onClick = { viewModel.checkServers() }) { Text("Check All") }
                    TextButton(onClick = { viewModel.autoSelectBestServer() }) { Text("Auto Best") }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pill is highlighted when its value equals the current filter. Tapping one
                // reassigns the filter, which recomposes the list below.
                FilterPill("Все", filter == ServerFilter.ALL) { filter = ServerFilter.ALL }
                FilterPill("Избранное", filter == ServerFilter.FAVORITES) { filter = ServerFilter.FAVORITES }
                FilterPill("Быстрые", filter == ServerFilter.FASTEST) { filter = ServerFilter.FASTEST }
            }

            statusMessage?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The split is an exact, case-sensitive match on the protocol string, so any other
            // spelling lands in the classic section.
            val wireGuardServers = vpnServers.filter { it.protocol == "WireGuard" }
            val otherServers = vpnServers.filter { it.protocol != "WireGuard" }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Filtering runs once per section, so FASTEST sorts within each section and never
                // across them. A 40 ms classic server still appears below a 300 ms WireGuard one.
                val wgFiltered = wireGuardServers.filtered(filter, viewModel)
                // A header is emitted only when its section has rows, so an empty section leaves
                // no stray title.
                if (wgFiltered.isNotEmpty()) {
                    item {
                        SectionHeader("WireGuard провайдеры", wgFiltered.size)
                    }
                    // LazyColumn keys must be unique across the whole list. A host listed twice in
                    // vpnServers, even once in each section, would give a duplicate key.
                    items(wgFiltered, key = { it.host }) { server ->
                        ServerRow(viewModel, server, selected) { host ->
                            // The message is set only by tapping a row. "Auto Best" does not
                            // update it. A notice from the view model replaces the confirmation.
                            statusMessage = viewModel.selectVpnServer(host) ?: "Выбран $host"
                        }
                    }
                }

                // This holds every server that is not WireGuard, whatever its protocol.
                val l2tpFiltered = otherServers.filtered(filter, viewModel)
                if (l2tpFiltered.isNotEmpty()) {
                    item {
                        SectionHeader("Классические серверы", l2tpFiltered.size)
                    }
                    items(l2tpFiltered, key = { it.host }) { server ->
                        ServerRow(viewModel, server, selected) { host ->
                            statusMessage = viewModel.selectVpnServer(host) ?: "Выбран $host"
                        }
                    }
                }

                // Empty state when nothing matches
                val totalFiltered = wgFiltered.size + l2tpFiltered.size
                // ALL and FASTEST never drop servers, so this case arises under them only when
                // vpnServers is empty. Under FAVORITES it means no listed host is starred.
                if (totalFiltered == 0) {
                    item {
                        EmptyState(favorites = filter == ServerFilter.FAVORITES)
                    }
                }
            }
        }
    }
}

@Composable
private fun FilterPill(text: String, selected: Boolean, onClick: () -> Unit) {
    // A selected pill gets an 18% tint of accentCyan behind full accentCyan text. Otherwise it
    // uses the theme's surface-variant pair.
    val container = if (selected) accentCyan.copy(alpha = 0.18f) else MaterialTheme.colorScheme.surfaceVariant
    val content = if (selected) accentCyan else MaterialTheme.colorScheme.onSurfaceVariant
    // Background comes first and padding last, so the rounded fill and the click target both cover
    // the padded area.
    Text(
        text = text,
        modifier = Modifier
            .background(container, RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
        color = content,
        style = MaterialTheme.typography.labelMedium
    )
}

@Composable
internal fun SectionHeader(title: String, count: Int) {
    // For three rows this renders, for example, "WireGuard провайдеры · 3".
    Text(
        text = "$title · $count",
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.titleSmall
    )
}

/**
 * The whole card calls onSelect with the host. The star has its own clickable, which consumes its
 * tap, so toggling a favorite does not also select the row.
 */
@Composable
internal fun ServerRow(
    viewModel: VpnViewModel,
    server: VpnServer,
    selectedHost: String?,
    onSelect: (String) -> Unit
) {
    // A host the view model has never checked falls back to UNKNOWN. Its latency stays null, which
    // the badge shows as a dash.
    val status = viewModel.serverStatuses[server.host] ?: ServerStatus.UNKNOWN
    val latency = viewModel.serverLatency[server.host]
    val isFavorite = viewModel.favoriteServers.contains(server.host)
    val selected = server.host == selectedHost
    // Flag and country are guessed from the host text alone, not from the server's other fields.
    val (country, flag) = countryOf(server.host)
    val container = if (selected) accentCyan.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surfaceVariant
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onSelect(server.host) },
        colors = CardDefaults.cardColors(containerColor = container)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(flag, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the text column whatever width is left. The dot, the 72 dp badge, the
            // 22 dp check slot and the star keep their sizes, and long hosts are ellipsized.
            Column(modifier = Modifier.weight(1f)) {
                Text(country, style = MaterialTheme.typography.titleSmall, maxLines = 1)
                Text(
                    server.host,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(statusColor(status), RoundedCornerShape(50))
            )
            Spacer(Modifier.width(8.dp))
            LatencyBadge(latency)
            // The slot keeps its 22 dp width even when empty, so badges and stars line up in every
            // row.
            Box(modifier = Modifier.width(22.dp), contentAlignment = Alignment.Center) {
                if (selected) {
                    Text("✓", color = successGreen, style = MaterialTheme.typography.titleMedium)
                }
            }
            Text(
                text = if (isFavorite) "★" else "☆",
                modifier = Modifier
                    .clickable { viewModel.toggleFavorite(server.host) }
                    .padding(4.dp),
                color = if (isFavorite) warningAmber else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

@Composable
private fun LatencyBadge(latency: Long?) {
    // Mapping null to -1 lets a single comparison mark unknown values. Any negative latency from
    // the view model is also shown as a dash. As examples, 99 is green, 150 is amber, and 200 is
    // red because it is not below 200.
    val value = latency ?: -1L
    val isKnown = value >= 0
    val color = when {
        !isKnown -> MaterialTheme.colorScheme.onSurfaceVariant
        value < 100 -> successGreen
        value < 200 -> warningAmber
        else -> errorRed
    }
    Text(
        text = if (isKnown) "$value ms" else "—",
        modifier = Modifier
            .width(72.dp)
            .background(if (isKnown) color.copy(alpha = 0.14f) else Color.Transparent, RoundedCornerShape(50))
            .padding(vertical = 3.dp),
        color = color,
        style = MaterialTheme.typography.labelSmall,
        textAlign = TextAlign.Center
    )
}

@Composable
internal fun EmptyState(favorites: Boolean) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(if (favorites) "Нет избранных серверов" else "Ничего не найдено", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.size(4.dp))
        Text(
            if (favorites) "Отметьте сервер звёздочкой" else "Попробуйте другой запрос или фильтр",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * This when is used as an expression with no else branch, so every ServerStatus value must have a
 * branch and a new value will not compile until one is added here.
 */
@Composable
internal fun statusColor(status: ServerStatus): Color = when (status) {
    ServerStatus.UNKNOWN -> MaterialTheme.colorScheme.outline
    ServerStatus.CHECKING -> warningAmber
    ServerStatus.ONLINE -> successGreen
    ServerStatus.OFFLINE -> errorRed
}

/**
 * Checks run in order and the first match wins, on a lowercased host, so "NL-1.example" matches
 * the nl prefix. The substring test comes first, so it wins wherever the text appears in the host.
 * The prefix tests match any host that begins with those letters. Anything unmatched gets a
 * generic server label with a globe.
 */
private fun countryOf(host: String): Pair<String, String> {
    val low = host.lowercase()
    return when {
        low.contains("atomintersoft") || low.startsWith("ru-5") -> "Россия" to "🇷🇺"
        low.startsWith("us") -> "США (Нью-Йорк)" to "🇺🇸"
        low.startsWith("nl") -> "Нидерланды" to "🇳🇱"
        low.startsWith("de") -> "Германия" to "🇩🇪"
        low.startsWith("fi") -> "Финляндия" to "🇫🇮"
        low.startsWith("eu") -> "Европа (авто)" to "🇪🇺"
        low.startsWith("wireguard") -> "Нидерланды" to "🇳🇱"
        else -> "Сервер" to "🌐"
    }
}

/**
 * ALL returns the list unchanged. FAVORITES keeps the original order. FASTEST uses a stable sort
 * in which missing latency counts as Long.MAX_VALUE, so unmeasured servers sink to the end in
 * their listed order. For example, latencies a=120, b=null, c=40 give c, a, b.
 */
private fun List<VpnServer>.filtered(
    filter: ServerFilter,
    viewModel: VpnViewModel
): List<VpnServer> = when (filter) {
    ServerFilter.ALL -> this
    ServerFilter.FAVORITES -> this.filter { it.host in viewModel.favoriteServers }
    ServerFilter.FASTEST -> sortedBy { viewModel.serverLatency[it.host] ?: Long.MAX_VALUE }
    ServerFilter.NEARBY -> sortedBy { viewModel.serverLatency[it.host] ?: Long.MAX_VALUE } // Same ordering as FASTEST
}
