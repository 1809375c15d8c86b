/*
 * Renders the certificate section of a card. It shows the server certificate's details with a
 * trust action, the number of trusted certificates with a clear action, a status message, and the
 * verification-bypass switch. The trusted flag and the count come in as parameters, while the
 * switch reads `viewModel` directly. Both buttons write to `certificateMessage`, a state object
 * the caller owns. That message is read further down, so feedback from either action appears in
 * the same place.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import ru.valrorix.rpmobile.ui.VpnViewModel
import ru.valrorix.rpmobile.ui.theme.appSwitchColors
import ru.valrorix.rpmobile.vpn.l2tp.ServerCertificate

/**
 * Card content for certificates: shows the certificate presented by the server, lets the user trust it
 * or clear the trusted certificates, and offers the switch that turns off server certificate verification.
 */
@Composable
internal fun ColumnScope.L2tpCertificateContent(
    certificate: ServerCertificate?,
    certificateTrusted: Boolean,
    viewModel: VpnViewModel,
    trustedCount: Int,
    certificateMessage: MutableState<String?>,
) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Сертификаты", style = MaterialTheme.typography.titleSmall)
        // With a null certificate this whole block is skipped, leaving only the count, the clear
        // button, the message and the switch.
        certificate?.let { cert ->
            val name = cert.dnsNames.joinToString(", ").ifEmpty { cert.subject }
            Text(
                "Сервер предъявил сертификат для $name",
                style = MaterialTheme.typography.bodySmall,
            )
            Text("Издатель: ${cert.issuer}", style = MaterialTheme.typography.bodySmall)
            Text(
                "Действует до: ${formatCertificateDate(cert.notAfter)}",
                style = MaterialTheme.typography.bodySmall,
            )
            // A monospace font keeps every character the same width, so two fingerprints can be
            // compared by eye.
            Text(
                "SHA-256: ${cert.sha256}",
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
            // When the caller reports the certificate as trusted, a confirmation line replaces the
            // trust button.
            if (certificateTrusted) {
                Text(
                    "Сертификат доверен — можно подключаться",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            } else {
                OutlinedButton(
                    onClick = remember(viewModel, cert) {
                        {
                            viewModel.trustCertificate(cert)
                            // The message asks the user to connect again. This implies that
                            // trusting a certificate does not resume the connection attempt by
                            // itself.
                            certificateMessage.value = "Сертификат сохранён. Нажмите «Подключиться» ещё раз."
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    content = { Text("Доверять этому сертификату") },
                )
            }
        }
        Text(
            "Доверенных сертификатов: $trustedCount",
            style = MaterialTheme.typography.bodySmall,
        )
        // The button is enabled only when `trustedCount` is above zero, so a count of 0 greys it
        // out.
        OutlinedButton(
            onClick = remember(viewModel) {
                {
                    viewModel.deleteCertificates()
                    certificateMessage.value = "Доверенные сертификаты удалены"
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = trustedCount > 0,
            content = { Text("Удалить доверенные сертификаты") },
        )
        // Any non-null message is shown no matter which button set it. Nothing here sets it back
        // to null, so it stays until the caller clears it.
        certificateMessage.value?.let {
            Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            "Кнопка очищает список сертификатов, которым вы разрешили подключение в приложении. " +
                "Системные сертификаты Android приложению удалять запрещено.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // `weight(1f)` gives the text column all the width the switch does not use, keeping
            // the switch at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text("Не проверять сертификат сервера", style = MaterialTheme.typography.bodyMedium)
                Text(
                        "Отключает и проверку цепочки, и проверку имени. Соединение не защищено от подмены сервера — включайте только если доверяете сети и провайдеру.",
                        style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The checked state comes from `viewModel.sstpInsecure`, not from a parameter.
            // Toggling passes the new Boolean to `updateSstpInsecure`.
            Switch(
                checked = viewModel.sstpInsecure,
                onCheckedChange = remember(viewModel) { { v: Boolean -> viewModel.updateSstpInsecure(v) } },
                colors = appSwitchColors(),
            )
        }
    }
}
