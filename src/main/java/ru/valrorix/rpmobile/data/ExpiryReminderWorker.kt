package ru.valrorix.rpmobile.data

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Ежедневная фоновая проверка подписки → [ExpiryReminder] (напоминание за
 * [ExpiryReminder.NOTICE_DAYS] дней до окончания пакета).
 *
 * При наличии сохранённого токена в [SecretStore] обновляет данные аккаунта
 * с сервера; без токена проверяет ранее сохранённые данные. */
class ExpiryReminderWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val store = SecretStore(context)

        var info = store.loadAccountInfo()
        val token = store.loadAccountSession()
        // A failed fetch keeps the saved data, so reminders still work offline.
        if (!token.isNullOrBlank()) {
            val result = AccountRepository.fetch(token, context)
            if (result is AccountRepository.Result.Success) {
                info = result.info
                store.saveAccountInfo(result.info)
            }
        }

        info?.let { ExpiryReminder.check(context, it) }
        // Always success, even with no data or a failed fetch, so WorkManager does not retry
        // before the next period.
        return Result.success()
    }

    companion object {
        const val WORK_NAME = "expiry-reminder"
    }
}
