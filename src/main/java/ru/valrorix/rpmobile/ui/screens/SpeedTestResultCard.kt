/*
 * Shows a speed-test result as three equal-width columns for ping, download and upload. Each
 * figure falls back to a dash while the result, or that one field, is null, so the card can render
 * before any test has run.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.valrorix.rpmobile.vpn.SpeedTestResult

@Composable
internal fun ColumnScope.SpeedTestResultCard(
    result: SpeedTestResult?
) {
  Row(
      modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 16.dp),
      verticalAlignment = Alignment.CenterVertically) {
    // When jitter is present, it is passed to the ping column as an extra string with a ± prefix.
    Metric("Пинг",
        result?.pingMs?.format(0) ?: "—", "мс",
        Modifier.weight(1.0f), result?.jitterMs?.let { "±${it.format(0)}" })
    Metric("Загрузка",
        result?.downloadMbps?.format(1) ?: "—", "Мбит/с",
        Modifier.weight(1.0f))
    // The result's note, which may be null, is passed to the upload column as its extra text.
    Metric("Отдача",
        result?.uploadMbps?.format(1) ?: "—", "Мбит/с",
        Modifier.weight(1.0f), result?.note)
  }
}
