/*
 * Checks whether a non-VPN Wi-Fi or Ethernet network is present, and opens the Wi-Fi settings for
 * the user; the two functions are independent and share no state.
 */
package ru.valrorix.rpmobile.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings

/**
 * Есть ли у телефона сейчас реальная, НЕ через VPN, сеть: Wi-Fi или проводная.
 */
fun hasLocalNetwork(context: Context): Boolean {
    // Returns false when the service is unavailable, so a missing manager counts as no local
    // network.
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    // One matching network is enough; a network whose capabilities are gone when queried is
    // skipped rather than failing the check.
    return cm.allNetworks.any { net ->
        val caps = cm.getNetworkCapabilities(net) ?: return@any false
        // Сети с TRANSPORT_VPN не считаются.
        !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
    }
}

/**
 * Открывает системную панель настройки Wi-Fi. Если панели нет на этой версии
 * Android/прошивке — открывает обычное меню Wi-Fi.
 */
fun openWifiPanel(context: Context) {
    val panel =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 and later use the settings panel; some builds may still lack it, which
            // the fallback below covers.
            Intent(Settings.Panel.ACTION_WIFI)
        } else {
            @Suppress("DEPRECATION")
            Intent(Settings.ACTION_WIFI_SETTINGS)
        }
    runCatching {
        // NEW_TASK is needed because the context may not be an activity.
        context.startActivity(panel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure {
        // If even the plain Wi-Fi settings screen cannot start, the failure is swallowed and
        // nothing opens.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
