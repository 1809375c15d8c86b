/*
 * Renders the L2TP connection log as a section with a header row and a copy button. Below the
 * header it shows at most the fourteen newest entries in a monospace font, or a placeholder when
 * the log is empty. The copy action reads the whole log, not just the shown tail. It reads the log
 * at click time, so it also copies entries added after the last composition.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import ru.valrorix.rpmobile.ui.VpnViewModel

/** Журнал подключения с кнопкой копирования в буфер обмена. */
internal class L2tpLogSection(private val viewModel: VpnViewModel, private val clipboard: ClipboardManager) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Журнал подключения", style = MaterialTheme.typography.titleSmall)
                // The lambda is remembered per clipboard and viewModel pair, so recompositions
                // reuse one instance; it joins every log entry with newlines, so entries a and b
                // are copied as "a\nb".
                val onClick = remember(clipboard, viewModel) {
                    { clipboard.setText(AnnotatedString(viewModel.l2tpLog.joinToString("\n"))) }
                }
                OutlinedButton(
                    onClick = onClick,
                    content = { Text("Копировать") },
                )
            }
            // takeLast keeps only the final fourteen entries, so a log of 20 shows entries 7
            // through 20, while a shorter log shows every entry.
            val recent = viewModel.l2tpLog.takeLast(14)
            if (recent.isEmpty()) {
                Text(
                    "Пока нет событий",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                for (line in recent) {
                    Text(
                        line,
                        style = MaterialTheme.typography.bodySmall,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }
}
