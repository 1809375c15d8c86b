package ru.valrorix.rpmobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Акцент приложения: выбранные элементы, включённые переключатели. */
val accentCyan = Color(0xFF26C6DA)
val errorRed = Color(0xFFEF5350)
val successGreen = Color(0xFF66BB6A)
val warningAmber = Color(0xFFFFB300)

/** Кластер серверов, выбранный сейчас, и заголовки кластеров в меню серверов. */
val activeClusterGreen = Color(0xFF43A047)
val clusterTitleYellow = Color(0xFFFDD835)

/** Тёмная схема на фоне окна (@color/app_background), чтобы после заставки цвет не менялся. */
private val appColors = darkColorScheme(
    primary = accentCyan,
    onPrimary = Color(0xFF00272C),
    error = errorRed,
    background = Color(0xFF101418),
    surface = Color(0xFF101418),
    surfaceVariant = Color(0xFF1E252B),
    onSurfaceVariant = Color(0xFFB6C2CB),
)

/** Переключатели в цветах приложения. */
@Composable
fun appSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = Color.White,
    checkedTrackColor = accentCyan,
)

/** Тема Material 3 всего приложения. */
@Composable
fun RPmobileTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = appColors, content = content)
}
