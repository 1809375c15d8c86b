package ru.valrorix.rpmobile.ui.screens

import ru.valrorix.rpmobile.data.VpnServer

// Maps a list index to the key of the server at that position.
private fun l2tpItemKey(
    l2tpListKey: (VpnServer) -> Any,
    items: List<VpnServer>,
) = { index: Int ->
        l2tpListKey(items[index])
    }
