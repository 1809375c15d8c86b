package ru.valrorix.rpmobile.ui.screens

import ru.valrorix.rpmobile.data.VpnServer

// Maps a list index to the content type of the server at that position.
private fun wireGuardItemContentType(
    wireGuardListContentType: (VpnServer) -> Any,
    items: List<VpnServer>,
) = { index: Int ->
        wireGuardListContentType(items[index])
    }
