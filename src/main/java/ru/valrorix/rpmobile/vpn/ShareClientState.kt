package ru.valrorix.rpmobile.vpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Состояние приёма раздачи ([ShareClientService]). Compose snapshot state, like [ShareState].
 */
object ShareClientState {
    var connected by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
}
