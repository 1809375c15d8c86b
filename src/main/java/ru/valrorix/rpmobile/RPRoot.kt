package ru.valrorix.rpmobile

import androidx.compose.runtime.Composable
import ru.valrorix.rpmobile.ui.StarterApp
import ru.valrorix.rpmobile.ui.theme.RPmobileTheme

/** Корень интерфейса: тема приложения вокруг навигации. */
@Composable
fun RPRoot() {
    RPmobileTheme { StarterApp() }
}
