/*
 * Schedules a daily background check and posts at most one expiry reminder per package per
 * calendar day. check walks the account's packages and, after a successful post, stores today's
 * ISO date in shared preferences under a per-package key. It clears that mark once a package
 * leaves the reminder window. post returns false when permission or system settings block
 * notifications, so the day stays unmarked and the next check tries again. requestPermission uses
 * the same preferences to remember that it already asked.
 */
package ru.valrorix.rpmobile.data

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import java.text.SimpleDateFormat
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import ru.valrorix.rpmobile.MainActivity
import ru.valrorix.rpmobile.R

/** Напоминание в уведомлениях об окончании пакета / подписки.
 *
 * Хранит, о каких пакетах уже уведомили (дедупликация — не больше одного
 * уведомления на пакет в сутки), и постит сами уведомления. */
object ExpiryReminder {
    private const val CHANNEL_ID = "subscription_expiry"
    /**
     * IDs are 1000 plus the low 15 bits of the key's hash, so they fall in 1000..33767. A new post
     * for the same key replaces its earlier notification.
     */
    private const val NOTIFICATION_ID_BASE = 1000

    /** За сколько дней до окончания начинать напоминать. */
    const val NOTICE_DAYS = 3L

    private const val PREFS_NAME = "expiry_reminder"
    private const val KEY_NOTIFIED = "notified:"
    private const val KEY_ASKED = "asked_notifications"

    /** Час суток, в который ежедневно проверяем подписку для напоминания. */
    private const val REMINDER_HOUR = 10

    /** Ставит ежедневную фоновую проверку ([ExpiryReminderWorker]) с первым
     * запуском в ближайшие [REMINDER_HOUR]:00 (если это время уже прошло
     * сегодня — переносит на завтра). Идемпотентно: вызов на уже
     * запланированной работе не сбрасывает ожидание. */
    fun schedule(context: Context) {
        val now = LocalDateTime.now()
        var firstRun = now.toLocalDate().atTime(REMINDER_HOUR, 0)
        // At 09:30 the first run is 10:00 today, a 30-minute delay. At 10:00 or later, isAfter is
        // false, so the first run moves to 10:00 tomorrow.
        if (!firstRun.isAfter(now)) firstRun = firstRun.plusDays(1)
        val initialDelayMs = Duration.between(now, firstRun).toMillis()

        // The initial delay only aligns the first run. After that WorkManager repeats about every
        // day and waits for a network connection.
        val request = PeriodicWorkRequestBuilder<ExpiryReminderWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .build()
        // KEEP leaves already-enqueued work under this name untouched and drops the new request,
        // including its recomputed delay.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            ExpiryReminderWorker.WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    /** Проверяет [info] и постит по одному уведомлению на пакет, чей срок
     * заканчивается в ближайшие [NOTICE_DAYS] дней (включая сам день окончания
     * и следующий за ним день).
     *
     * Дедуп — по ключу "день" ([LocalDate.now].toString()), а не по абсолютному
     * остатку в днях: напоминание приходит только один раз в сутки.
     * Для пакетов вне этого окна отметка об уведомлении сбрасывается. */
    fun check(context: Context, info: AccountInfo) {
        // An empty list returns before the channel is created.
        if (info.packages.isEmpty()) return
        val prefs = prefs(context)
        val today = LocalDate.now().toString()
        ensureChannel(context)
        for (pkg in info.packages) {
            // Packages with a null daysLeft are neither posted nor cleared, so any old mark they
            // have stays.
            val daysLeft = pkg.daysLeft ?: continue
            val key = noticeKey(pkg)
            // The inclusive window -1..3 covers three days before expiry, the expiry day and the
            // day after. At -2 or 4 the mark is removed.
            if (daysLeft in -1..NOTICE_DAYS) {
                // A mark from an earlier day does not match, so a package inside the window is
                // reminded again each new day.
                if (prefs.getString(KEY_NOTIFIED + key, null) != today) {
                    if (post(context, pkg, daysLeft)) {
                        // The mark is written only after notify succeeded, so a blocked or failed
                        // post is retried on a later check.
                        prefs.edit().putString(KEY_NOTIFIED + key, today).apply()
                    }
                }
            } else {
                prefs.edit().remove(KEY_NOTIFIED + key).apply()
            }
        }
    }

    /** Запрашивает POST_NOTIFICATIONS на Android 13+ — один раз за установку. */
    fun requestPermission(context: Context, launch: (String) -> Unit) {
        // Below Android 13 posting needs no runtime permission, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) return
        val prefs = prefs(context)
        if (prefs.getBoolean(KEY_ASKED, false)) return
        // The flag is set before launching, so a dismissed or denied request is never shown again.
        prefs.edit().putBoolean(KEY_ASKED, true).apply()
        launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun post(context: Context, pkg: AccountPackage, days: Long): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return false

        // For example, days = 3 gives "через 3 дня".
        val title = when {
            days < 0 -> "Пакет закончился"
            days == 0L -> "Пакет заканчивается сегодня"
            days == 1L -> "Пакет заканчивается завтра"
            else -> "Пакет заканчивается через $days ${daysWord(days)}"
        }
        // The plan name is tried first, then the order number. If both are blank, the body starts
        // directly with the date.
        val name = pkg.plan?.takeIf { it.isNotBlank() }
            ?: pkg.orderNumber?.takeIf { it.isNotBlank() }?.let { "Заказ №$it" }
        val dateText = dateText(pkg) ?: "указанной даты"
        val body = buildString {
            if (name != null) append(name).append(": ")
            append(if (days < 0) "доступ был до " else "доступ до ").append(dateText)
            append(". Продлить: provider.example")
        }

        val tapIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Every package uses request code 0 and the same intent, so all reminders open the main
        // screen the same way.
        val contentIntent = PendingIntent.getActivity(
            context,
            0,
            tapIntent,
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .build()
        return runCatching {
            // runCatching turns an exception from notify into false, which keeps the day unmarked.
            manager.notify(NOTIFICATION_ID_BASE + (noticeKey(pkg).hashCode() and 0x7fff), notification)
        }.isSuccess
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as is, so the name, importance and description below apply
        // only on first creation.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Подписка",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "Напоминание за три дня до окончания пакета" },
        )
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Falls back from the key to expiresAt as text, then to "package". Packages with neither share
     * one mark and one notification ID.
     */
    private fun noticeKey(pkg: AccountPackage): String =
        pkg.key.ifBlank { pkg.expiresAt?.toString().orEmpty() }.ifBlank { "package" }

    private fun dateText(pkg: AccountPackage): String? {
        pkg.expiresAt?.let {
            // expiresAt is read as epoch milliseconds. Without it, expiresText is used if not
            // blank, otherwise the caller's fallback.
            return SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(it))
        }
        return pkg.expiresText?.takeIf { it.isNotBlank() }
    }

    /**
     * post only calls this with days of 2 or more, so within the window it produces "дня" for 2
     * and 3.
     */
    private fun daysWord(days: Long): String =
        if (days in 2..4) "дня" else "дней"
}
