package ru.valrorix.rpmobile.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import ru.valrorix.rpmobile.R

/**
 * Держит процесс в foreground с уведомлением, пока поднят туннель WireGuard
 * (сам туннель живёт в GoBackend.VpnService).
 */
class VpnForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = intent?.getStringExtra(EXTRA_PROFILE_NAME) ?: "WireGuard"
        startVpnForeground(this, "WireGuard: $name")
        return START_NOT_STICKY
    }

    companion object {
        private const val EXTRA_PROFILE_NAME = "profile_name"

        fun start(context: Context, profileName: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, VpnForegroundService::class.java).putExtra(EXTRA_PROFILE_NAME, profileName),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, VpnForegroundService::class.java))
        }
    }
}

private const val CHANNEL_ID = "vpn_status"
private const val NOTIFICATION_ID = 1

/** Переводит сервис в foreground с уведомлением «VPN подключён»; нажатие открывает приложение. */
internal fun startVpnForeground(service: Service, text: String) = startForegroundNotice(
    service, CHANNEL_ID, "Состояние VPN", NOTIFICATION_ID, "VPN подключён", text,
    ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
)

/** Foreground с постоянным уведомлением [title]/[text] в канале [channelId]; нажатие открывает приложение. */
internal fun startForegroundNotice(
    service: Service,
    channelId: String,
    channelName: String,
    notificationId: Int,
    title: String,
    text: String,
    foregroundType: Int,
) {
    val manager = service.getSystemService(NotificationManager::class.java)
    if (manager != null && manager.getNotificationChannel(channelId) == null) {
        manager.createNotificationChannel(
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW),
        )
    }
    val open = service.packageManager.getLaunchIntentForPackage(service.packageName)
    val notification: Notification = NotificationCompat.Builder(service, channelId)
        .setSmallIcon(R.drawable.ic_stat_vpn)
        .setContentTitle(title)
        .setContentText(text)
        .setOngoing(true)
        .setContentIntent(open?.let { PendingIntent.getActivity(service, 0, it, PendingIntent.FLAG_IMMUTABLE) })
        .build()
    ServiceCompat.startForeground(service, notificationId, notification, foregroundType)
}
