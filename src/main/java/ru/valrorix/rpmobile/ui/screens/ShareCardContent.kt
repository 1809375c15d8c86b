/*
 * Builds the card that controls sharing the VPN over Wi-Fi: an on/off row with a switch, a toggle
 * button and, while ShareState.running is true, the gateway address, login and password with copy
 * actions. All screen state lives in MutableState holders owned by the caller, and ShareState is
 * read on each recomposition. The row, the switch and the button all call toggleGateway with the
 * same arguments. Regenerating the password stores it, updates the shown value, posts a message
 * and then calls restartGateway.
 */
package ru.valrorix.rpmobile.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import java.security.SecureRandom
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.ui.theme.appSwitchColors
import ru.valrorix.rpmobile.vpn.ShareState
import ru.valrorix.rpmobile.vpn.ShareTarget

@Composable
internal fun ColumnScope.ShareCardContent(
    context: Context,
    gatewayAddress: String?,
    clipboard: ClipboardManager,
    store: SecretStore,
    message: MutableState<String>,
    gatewayPending: MutableState<Boolean>,
    found: MutableState<ShareTarget?>,
    gatewayPassword: MutableState<String>
) {
    Column(
        Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Remembered with context as the only key, so the lambda keeps the message, gatewayPending
        // and found holders from the composition where context last changed.
        val sharingRow = remember(context) {
            { toggleGateway(context, message, gatewayPending, found) }
        }
        Row(
            Modifier.fillMaxWidth().clickable(onClick = sharingRow),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text("Раздавать VPN по Wi-Fi", style = MaterialTheme.typography.titleMedium)
                Text(
                    if (ShareState.running) "Включено" else "Выключено",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The new checked value is ignored: the switch only flips once toggleGateway changes
            // ShareState.running and the card recomposes.
            Switch(
                checked = ShareState.running,
                onCheckedChange = remember(context) {
                    { _: Boolean -> toggleGateway(context, message, gatewayPending, found) }
                },
                colors = appSwitchColors()
            )
        }
        Button(onClick = sharingRow, Modifier.fillMaxWidth()) {
            Text(if (ShareState.running) "Выключить" else "Включить")
        }
        if (ShareState.running) {
            ValueRow("Адрес", gatewayAddress?.let { "$it:${ShareState.port}" } ?: "включите точку доступа", gatewayAddress?.let {
                remember(clipboard, it) { { copy(clipboard, message, "Адрес", "$it:${ShareState.port}") } }
            })
            ValueRow("Логин", "rpmobile", remember(clipboard) {
                { copy(clipboard, message, "Логин", "rpmobile") }
            })
            val pass = gatewayPassword.value
            // The copy lambda reads gatewayPassword.value at click time, so it copies the current
            // password even though it is remembered only on clipboard.
            ValueRow("Пароль", pass, remember(clipboard) {
                { copy(clipboard, message, "Пароль", gatewayPassword.value) }
            })
            Text("Активных соединений: ${ShareState.clients}", style = MaterialTheme.typography.bodyMedium)
            // Sharing can be running with no hotspot address, so this hint explains the
            // placeholder above.
            if (gatewayAddress == null) {
                Text(
                    "Точка доступа выключена. Включите её в настройках Android — адрес появится здесь.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            OutlinedButton(onClick = remember(store, context) {
                {
                    // Twelve symbols from a 32-character alphabet give 32^12 = 2^60 combinations,
                    // about 60 bits of randomness.
                    val generated = buildString {
                        val alphabet = "abcdefghijkmnpqrstuvwxyz23456789" // без похожих 0/1/l/o
                        val rng = SecureRandom()
                        repeat(12) { append(alphabet[rng.nextInt(alphabet.length)]) }
                    }
                    // The password is saved to the store before restartGateway is called.
                    store.saveSharePassword(generated)
                    gatewayPassword.value = generated
                    message.value = "Новый пароль сохранён. Приёмникам нужно подключиться заново — по QR-коду или вручную."
                    restartGateway(context)
                }
            }) { Text("Сгенерировать новый пароль") }
        } else {
            // Shown only while sharing is off, in place of the connection details.
            Text(
                "Включите раздачу, затем точку доступа в настройках Android. " +
                    "На другом телефоне отсканируйте QR-код или введите адрес и пароль: " +
                    "пароль показывается только в этом приложении.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
