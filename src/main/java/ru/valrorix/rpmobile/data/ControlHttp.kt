package ru.valrorix.rpmobile.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL

/**
 * Opens HTTP connections that go around the app's own VPN where possible.
 */
object ControlHttp {

    /**
     * Opens a connection that bypasses our own VPN.
     *
     * The bypass is attempted only when the active network is a VPN; otherwise,
     * or when no other usable network is found, a plain connection is opened.
     */
    fun open(address: String, context: Context?): HttpURLConnection {
        // Any missing piece of system state falls back to a plain connection instead of failing.
        val cm = context?.getSystemService(ConnectivityManager::class.java)
            ?: return openDefault(address)
        val active = cm.activeNetwork ?: return openDefault(address)
        val activeCaps = cm.getNetworkCapabilities(active) ?: return openDefault(address)

        // With no VPN active, a default connection already goes outside the tunnel.
        if (!activeCaps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return openDefault(address)
        }

        val bypass = bypassNetwork(cm) ?: return openDefault(address)
        // Sockets of this connection use the bypass network, whatever the default route is.
        return bypass.openConnection(URL(address)) as HttpURLConnection
    }

    /** Plain connection with no interface pinned. */
    fun openDefault(address: String): HttpURLConnection =
        URL(address).openConnection() as HttpURLConnection

    /**
     * A network with internet capability that is not a VPN, validated ones
     * first, and only one that a socket can actually be bound to.
     */
    private fun bypassNetwork(cm: ConnectivityManager): Network? {
        @Suppress("DEPRECATION")
        val candidates = cm.allNetworks
            .mapNotNull { net ->
                val caps = cm.getNetworkCapabilities(net) ?: return@mapNotNull null
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) net to caps else null
            }
        // Example: validated = [wifi], all = [cell, wifi], giving [wifi, cell, wifi]. After
        // distinct this is [wifi, cell], probed in that order.
        val validated = candidates
            .filter { (_, caps) -> caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
            .map { (net, _) -> net }
        val all = candidates.map { (net, _) -> net }
        // Prefer validated, fall back to unvalidated.
        return (validated + all)
            .distinct()
            .firstOrNull { canBind(it) }
    }

    /**
     * The probe only binds and never connects. Any exception means false, and the socket is closed
     * either way.
     */
    private fun canBind(network: Network): Boolean = runCatching {
        val socket = Socket()
        try {
            network.bindSocket(socket)
        } finally {
            runCatching { socket.close() }
        }
        true
    }.getOrDefault(false)
}
