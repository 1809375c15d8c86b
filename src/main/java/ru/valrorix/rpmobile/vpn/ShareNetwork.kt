/*
 * Network facts for phone-to-phone sharing: whether any VPN is up, and this phone's IPv4
 * addresses on Wi-Fi, its hotspot or Wi-Fi Direct.
 */
package ru.valrorix.rpmobile.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InterfaceAddress
import java.net.NetworkInterface

/** Поднята ли сейчас какая-либо VPN-сеть — своя или другого приложения. */
fun isVpnActive(context: Context): Boolean {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    return cm.allNetworks.any { net ->
        cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }
}

/** IPv4-адрес телефона в Wi-Fi или в его точке доступа; null — нет ни того, ни другого. */
fun localShareAddress(): String? = shareAddresses().firstOrNull()?.address?.hostAddress

// Interface names Android gives Wi-Fi (wlan0), the hotspot (wlan1, swlan0, ap0, softap0) and a
// Wi-Fi Direct group (p2p-wlan0-0).
private val WIFI_INTERFACES = listOf("wlan", "swlan", "ap", "softap", "p2p")

/** IPv4-адреса интерфейсов Wi-Fi, точки доступа и Wi-Fi Direct, с их адресами широковещания. */
internal fun shareAddresses(): List<InterfaceAddress> =
    runCatching { NetworkInterface.getNetworkInterfaces()?.toList().orEmpty() }.getOrDefault(emptyList())
        .filter { nif ->
            WIFI_INTERFACES.any { nif.name.startsWith(it) } && runCatching { nif.isUp }.getOrDefault(false)
        }
        .flatMap { it.interfaceAddresses }
        .filter { it.address is Inet4Address }
