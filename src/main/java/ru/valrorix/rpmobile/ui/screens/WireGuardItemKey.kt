package ru.valrorix.rpmobile.ui.screens

import ru.valrorix.rpmobile.data.VpnServer

// Maps a list index to the key of the server at that position.
private fun wireGuardItemKey(
    wireGuardListKey: (VpnServer) -> Any,
    items: List<VpnServer>,
) = { index: Int ->
        wireGuardListKey(items[index])
    }
