/*
 * Runs ExpiryReminderWorker directly through TestListenableWorkerBuilder, with a saved account
 * that holds two packages ending in two days and in ten days. The first run must succeed and post
 * exactly one notification, for the two-day package. After the notifications are cleared, a second
 * run on the same day posts none, so a package is not reminded twice within a day.
 */
package ru.valrorix.rpmobile.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.valrorix.rpmobile.stubs.DeviceRule
import ru.valrorix.rpmobile.stubs.ServerStandIn

@RunWith(RobolectricTestRunner::class)
class ExpiryReminderWorkerTest {
    @get:Rule(order = 0) val device = DeviceRule()
    /**
     * Without an order this rule takes JUnit's default of -1, so it wraps the device rule at order
     * 0.
     */
    @get:Rule val servers = ServerStandIn()

    @Test
    fun packageEndingWithinThreeDaysIsRemindedOnceADay() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The permission is granted so that a refused runtime permission cannot be the reason
        // nothing gets posted.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // One day in milliseconds: 24 × 3,600,000 = 86,400,000.
        val day = 24 * 3600_000L
        val store = SecretStore(context)
        // Expiry times are counted from now: +2 days falls inside the three-day window and +10
        // days falls outside it.
        store.saveAccountInfo(AccountInfo(listOf(
            AccountPackage(orderNumber = "1001", plan = "Стандарт", expiresAt = System.currentTimeMillis() + 2 * day),
            AccountPackage(orderNumber = "1002", plan = "Годовой", expiresAt = System.currentTimeMillis() + 10 * day),
        )))
        // the worker refreshes with the session first; the signed-in page ends as a failure while
        // the parser's strings are blank, so the saved packages are the ones checked
        store.saveAccountSession(servers.signIn()!!)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // A lambda, so each run below builds a fresh worker instead of reusing one that has
        // already run.
        val worker = { TestListenableWorkerBuilder.from(context, ExpiryReminderWorker::class.java).build() }
        assertEquals(ListenableWorker.Result.success(), worker().doWork())
        // Only the two-day package produces a notification, and its title gives the number of days
        // left.
        assertEquals(listOf("Пакет заканчивается через 2 дня"), shadowOf(manager).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
        // Clearing the shown notifications empties allNotifications, so the count below reflects
        // only the second run.
        manager.cancelAll()
        worker().doWork()
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
