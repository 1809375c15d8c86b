package ru.valrorix.rpmobile.ui.screens

import ru.valrorix.rpmobile.data.VpnServer

// Maps a list index to the content type of the server at that position.
private fun l2tpItemContentType(
    l2tpListContentType: (VpnServer) -> Any,
    items: List<VpnServer>,
) = { index: Int ->
        l2tpListContentType(items[index])
    }
