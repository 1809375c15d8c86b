/*
 * Draws one WireGuard profile as a card and only reports user actions upward through onToggle and
 * onDelete. It never changes the tunnel itself. The status line and the switch both come from the
 * tunnel state combined with whether this profile is the active one. The traffic line appears only
 * when stats is non-null. A local confirmDelete flag puts the delete callback behind a
 * confirmation dialog.
 */
package ru.valrorix.rpmobile.ui.screens

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.wireguard.android.backend.Tunnel
import ru.valrorix.rpmobile.data.TunnelStats
import ru.valrorix.rpmobile.data.WireGuardProfile

/**
 * One WireGuard profile: its name, the tunnel state, live traffic while it is the active one, the
 * on/off switch (disabled while controlsLocked) and delete with a
 * confirmation.
 */
@Composable
fun ProfileCard(
    profile: WireGuardProfile,
    active: Boolean,
    state: Tunnel.State,
    stats: TunnelStats?,
    controlsLocked: Boolean,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    val context = LocalContext.current
    // Held with remember rather than rememberSaveable, so an open confirmation dialog is lost if
    // the card leaves composition or the activity is recreated.
    var confirmDelete by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(profile.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    when (state) {
                        Tunnel.State.UP -> "Подключено"
                        Tunnel.State.TOGGLE -> "Переключение…"
                        // DOWN has two readings. For the active profile it means the tunnel was
                        // chosen but is not up yet, so it shows as connecting. For any other
                        // profile it shows as off.
                        Tunnel.State.DOWN -> if (active) "Подключение…" else "Отключено"
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = if (state == Tunnel.State.UP) ConnectedTrack else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A null stats hides the traffic line entirely. Otherwise rxBytes is shown after
                // the down arrow and txBytes after the up arrow, each as a short size formatted
                // for the context's locale.
                stats?.let {
                    Text(
                        "↓ ${Formatter.formatShortFileSize(context, it.rxBytes)}  ↑ ${Formatter.formatShortFileSize(context, it.txBytes)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // The button only opens the dialog, and onDelete runs from the dialog's confirm button
            // alone. Both the button and the switch are disabled while controlsLocked is true.
            IconButton(onClick = { confirmDelete = true }, enabled = !controlsLocked) {
                Icon(Icons.Filled.Delete, contentDescription = "Удалить ${profile.name}")
            }
            // The switch shows on only when the profile is active and UP, so an active profile in
            // TOGGLE or DOWN shows off. The new checked value is ignored and onToggle is called,
            // leaving the caller to decide which way to switch.
            Switch(
                checked = active && state == Tunnel.State.UP,
                onCheckedChange = { onToggle() },
                enabled = !controlsLocked,
                colors = SwitchDefaults.colors(checkedTrackColor = ConnectedTrack),
            )
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Удалить конфигурацию?") },
            text = { Text("«${profile.name}» будет удалена с устройства.") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
        )
    }
}
