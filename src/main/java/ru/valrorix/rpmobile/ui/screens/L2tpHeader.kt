/*
 * Builds a lazy-list section header titled "L2TP / SSTP" with the size of the server list.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.valrorix.rpmobile.data.VpnServer

private fun l2tpHeader(
    l2tpServers: List<VpnServer>,
): @Composable LazyItemScope.() -> Unit = {
        SectionHeader("L2TP / SSTP", l2tpServers.size)
    }
