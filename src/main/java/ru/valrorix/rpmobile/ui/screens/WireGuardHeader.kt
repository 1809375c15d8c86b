/*
 * Builds a lazy-list section header titled "WireGuard" with the size of the server list.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.valrorix.rpmobile.data.VpnServer

private fun wireGuardHeader(
    wireGuardServers: List<VpnServer>,
): @Composable LazyItemScope.() -> Unit = {
        SectionHeader("WireGuard", wireGuardServers.size)
    }
