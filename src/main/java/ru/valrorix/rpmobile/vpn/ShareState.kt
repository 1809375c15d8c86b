/*
 * Holds sharing status as Compose snapshot state, so composables reading these fields recompose
 * whenever any writer updates them.
 */
package ru.valrorix.rpmobile.vpn

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ShareState {
    var running by mutableStateOf(false)
    var clients by mutableStateOf(0)
    var address by mutableStateOf<String?>(null)
    var port by mutableStateOf(Socks5Server.DEFAULT_PORT)
}
