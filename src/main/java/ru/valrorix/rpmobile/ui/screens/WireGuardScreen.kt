/*
 * Shows the WireGuard profiles held by VpnViewModel and lets the user connect, disconnect, delete
 * or add them. Connecting first requests the notification permission on Android 13 and later, then
 * the system VPN consent. If consent is still needed, the profile is parked with setPending and
 * activated from the consent callback. Tunnel stats are polled only while the VPN is up and the
 * screen is composed. Error, route-resolution progress and the empty state are all read straight
 * from the view model on each recomposition.
 */
package ru.valrorix.rpmobile.ui.screens

import android.Manifest
import android.app.Activity
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.wireguard.android.backend.Tunnel
import ru.valrorix.rpmobile.data.WireGuardProfile
import ru.valrorix.rpmobile.ui.VpnViewModel

internal val ConnectedTrack = Color(0xFF2E7D32)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WireGuardScreen(
    viewModel: VpnViewModel,
    onAdd: () -> Unit,
    showTopBar: Boolean = true,
) {
    val context = LocalContext.current
    // The consent result goes back through the profile stored by setPending, so setPending must
    // run before this launcher is started. Any result other than RESULT_OK leaves the profile
    // inactive and shows an error instead.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) viewModel.activatePending() else viewModel.showError("Без разрешения системы VPN подключить нельзя")
    }
    // The notification permission result is ignored, so connecting goes ahead whether or not it is
    // granted.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }
    // The active card's traffic line, polled as on Home.
    val vpnUp = viewModel.vpnUp
    // Keyed on vpnUp, so every up/down change disposes the old effect and starts a new one.
    // stopTunnelStats also runs when the VPN was down and polling never started, and when the
    // screen leaves composition.
    DisposableEffect(vpnUp) {
        if (vpnUp) viewModel.startTunnelStats()
        onDispose { viewModel.stopTunnelStats() }
    }
    // Only the combination of this profile being active and the tunnel being UP counts as
    // connected. Any other case reconnects, for example tapping a different profile while another
    // is up, or tapping this one while its state is still DOWN.
    fun onToggle(profile: WireGuardProfile) {
        if (viewModel.activeProfileId == profile.id && viewModel.connectionState == Tunnel.State.UP) {
            viewModel.disconnect()
        } else {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. The request is made on
            // every connect attempt.
            if (Build.VERSION.SDK_INT >= 33) {
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            // prepare returns null when VPN consent is already granted, so the profile activates
            // at once. Otherwise it returns the Intent for the system consent dialog.
            val consent = VpnService.prepare(context)
            if (consent == null) viewModel.activate(profile) else {
                viewModel.setPending(profile)
                launcher.launch(consent)
            }
        }
    }

    Scaffold(
        topBar = { if (showTopBar) TopAppBar(title = {}) },
        floatingActionButton = {
            FloatingActionButton(onClick = onAdd) { Icon(Icons.Default.Add, contentDescription = "Добавить конфигурацию VPN") }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            viewModel.error?.let {
                Card(Modifier.fillMaxWidth().padding(16.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Text(
                        it,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            if (viewModel.resolvingRoutes) {
                Column(Modifier.padding(16.dp)) {
                    Text("Определяем IP адреса доменов…", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            val profiles = viewModel.profiles
            if (profiles.isEmpty()) {
                Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text("Нет конфигураций", style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Добавьте текст .conf или отсканируйте QR-код, сгенерированный сервером WireGuard",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // The 96dp bottom padding lets the last card scroll clear of the floating add
                // button.
                LazyColumn(contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 96.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keying items by profile id keeps each card's composition tied to its profile
                    // when entries are deleted or reordered.
                    items(profiles, key = { it.id }) { profile ->
                        val active = viewModel.activeProfileId == profile.id
                        // Only the active card gets the live state and stats. Every other card
                        // shows DOWN with no stats, while controlsLocked applies to all cards
                        // alike.
                        ProfileCard(
                            profile = profile,
                            active = active,
                            state = if (active) viewModel.connectionState else Tunnel.State.DOWN,
                            stats = if (active) viewModel.tunnelStats else null,
                            controlsLocked = viewModel.controlsLocked,
                            onToggle = { onToggle(profile) },
                            onDelete = { viewModel.deleteProfile(profile.id) },
                        )
                    }
                }
            }
        }
    }
}
