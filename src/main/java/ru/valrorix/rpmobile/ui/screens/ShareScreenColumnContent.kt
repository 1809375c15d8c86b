/*
 * Renders the client card of the share screen. It shows host, port and password fields, a
 * trusted-gateway hint with a forget action, a QR trigger, error text, a Wi-Fi shortcut and the
 * connect or disconnect button. Editable state lives in MutableState holders that the caller owns
 * and passes to the constructor. The card reads those holders on each recomposition, and its click
 * handlers write back into them. ShareClientState.connected locks the fields and swaps connect for
 * disconnect, and connectClient receives every relevant holder to do the actual connection work.
 */
package ru.valrorix.rpmobile.ui.screens

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.vpn.ShareClientState
import ru.valrorix.rpmobile.vpn.ShareTarget
import ru.valrorix.rpmobile.vpn.TrustedShareGateway
import ru.valrorix.rpmobile.vpn.findTrustedGateway
import ru.valrorix.rpmobile.vpn.hasLocalNetwork
import ru.valrorix.rpmobile.vpn.openWifiPanel

/**
 * Содержимое карточки клиента: ввод host/port/пароля, блок доверенного
 * шлюза, кнопка сканера QR, ошибки, кнопка подключения/отключения.
 */
internal class ShareScreenColumnContent(
    private val store: SecretStore,
    private val context: Context,
    private val vpnConsent: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val clientPort: MutableState<String>,
    private val found: MutableState<ShareTarget?>,
    private val clientHost: MutableState<String>,
    private val trustedGateways: MutableState<List<TrustedShareGateway>>,
    private val localAddress: String,
    private val clientPassword: MutableState<String>,
    private val autoAttemptKey: MutableState<String?>,
    private val message: MutableState<String>,
    private val scanning: MutableState<Boolean>,
    private val noWifi: MutableState<Boolean>,
    private val gatewayPending: MutableState<Boolean>,
    private val pendingTarget: MutableState<ShareTarget?>,
) : @Composable (ColumnScope) -> Unit {

    /**
     * The class implements the ColumnScope content function type; a card's content calls an
     * instance with its scope (handed over as the content lambda itself, it fails at run time: the
     * Compose compiler does not lower a class's composable supertype). The card receiver itself is
     * not used.
     */
    @Composable
    override fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Read once per composition; this single value decides field enabling, which hint
            // block appears and which action button is shown.
            val connected = ShareClientState.connected
            // Null for an empty port field. The port field keeps at most five digits, so a value
            // such as 99999 still parses and is not range-checked here.
            val port = clientPort.value.toIntOrNull()
            val foundNow = found.value
            val selectedTarget = foundNow?.takeIf {
                it.host.equals(clientHost.value.trim(), ignoreCase = true) && it.port == port
            }
            // Empty string when no discovered target matches the typed address.
            val selectedGatewayId = selectedTarget?.gatewayId.orEmpty()
            // Доверенный шлюз для введённого host:port, если в сети ничего не найдено.
            val trustedGateway = if (foundNow == null && port != null) {
                // Runs only when nothing was discovered and the port parsed. In that case
                // selectedTarget is null, so the gatewayId passed here is always the empty string,
                // and the lookup relies on host and port.
                findTrustedGateway(
                    trustedGateways.value,
                    ShareTarget(
                        host = clientHost.value.trim(),
                        port = port,
                        gatewayId = selectedGatewayId,
                    ),
                )
            } else {
                // No trusted lookup while a gateway is discovered or the port is blank, so the
                // discovery hint takes precedence.
                null
            }

            OutlinedTextField(
                value = clientHost.value,
                onValueChange = { clientHost.value = it },
                label = { Text("Адрес шлюза") },
                placeholder = { Text(localAddress) },
                singleLine = true,
                enabled = !connected,
                modifier = Modifier.fillMaxWidth(),
            )
            // Non-digits are dropped and the text is capped at five characters, so pasted text
            // never reaches the state with letters in it.
            OutlinedTextField(
                value = clientPort.value,
                onValueChange = { clientPort.value = it.filter { c -> c.isDigit() }.take(5) },
                label = { Text("Порт") },
                singleLine = true,
                enabled = !connected,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = clientPassword.value,
                onValueChange = { clientPassword.value = it },
                label = { Text("Пароль шлюза") },
                singleLine = true,
                enabled = !connected,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )

            // Hints and the QR trigger are hidden while connected, matching the disabled fields.
            if (!connected) {
                if (trustedGateway != null) {
                    Text(
                        text = "Доверенный шлюз: подключение автоматически, пароль вводить не нужно.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    // The handler is keyed on store and trustedGateway, so it is rebuilt when the
                    // matched gateway changes and never forgets a stale entry.
                    TextButton(
                        onClick = remember(store, trustedGateway) {
                            {
                                // The entry is deleted from the store, and the list is then
                                // reloaded from the store. On the next recomposition
                                // findTrustedGateway then finds nothing and the hint disappears.
                                // autoAttemptKey is also reset to null.
                                store.removeTrustedShareGateway(trustedGateway.host, trustedGateway.port)
                                trustedGateways.value = store.loadTrustedShareGateways()
                                autoAttemptKey.value = null
                                message.value = "Шлюз забыт — при следующем подключении потребуется пароль или QR-код"
                            }
                        },
                    ) { Text("Забыть шлюз") }
                } else if (foundNow != null) {
                    // Reached only when no trusted entry matched but a gateway was discovered,
                    // which means a password or QR code is still required.
                    Text(
                        text = "Найден шлюз ${foundNow.host}:${foundNow.port}. Введите пароль с экрана шлюза или отсканируйте QR-код.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // Only raises the scanning flag; this card never reads it back.
                TextButton(onClick = { scanning.value = true }, modifier = Modifier.fillMaxWidth()) {
                    Text("Подключиться по QR-коду")
                }
            }
            // Shown in both connected and disconnected states, whenever ShareClientState holds an
            // error.
            ShareClientState.error?.let {
                Text(text = it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
            // Offered only while disconnected, either when an earlier attempt set noWifi or when
            // hasLocalNetwork reports no local network right now.
            if (!connected && (noWifi.value || !hasLocalNetwork(context))) {
                OutlinedButton(
                    onClick = remember(context) { { openWifiPanel(context) } },
                ) { Text("Открыть настройки Wi-Fi") }
            }
            if (connected) {
                Text(
                    text = "Приём включён — весь трафик идёт через VPN шлюза.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedButton(
                    onClick = remember(context) { { disconnectClient(context) } },
                ) { Text("Отключиться") }
            } else {
                // The handler is remembered on context, store and vpnConsent only. connectClient
                // is given the holders themselves rather than their values, so it sees whatever
                // the fields contain at click time.
                Button(
                    onClick = remember(context, store, vpnConsent) {
                        {
                            connectClient(
                                clientHost,
                                clientPort,
                                clientPassword,
                                found,
                                context,
                                store,
                                vpnConsent,
                                gatewayPending,
                                noWifi,
                                pendingTarget,
                                trustedGateways,
                            )
                        }
                    },
                ) { Text("Подключиться") }
            }
        }
    }
}
