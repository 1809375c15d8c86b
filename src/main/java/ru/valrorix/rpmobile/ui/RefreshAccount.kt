/*
 * Fetches account data for the given cookie and maps the repository result onto the view model's
 * account fields. On success or when there are no packages, it also updates the persisted store.
 */
package ru.valrorix.rpmobile.ui

import android.app.Application
import ru.valrorix.rpmobile.data.AccountRepository
import ru.valrorix.rpmobile.data.ExpiryReminder

/** Обновляет данные аккаунта по cookie. */
internal suspend fun VpnViewModel.refreshAccount(cookie: String) {
    val result = AccountRepository.fetch(cookie, getApplication<Application>())
    // Loading is cleared before the branch, so it ends false for every result, including failures.
    accountLoading = false
    when (result) {
        is AccountRepository.Result.Success -> {
            accountInfo = result.info
            store.saveAccountInfo(result.info)
            ExpiryReminder.check(getApplication<Application>(), result.info)
            // Запомненный пакет сбрасывается, если его больше нет в аккаунте.
            if (selectedPackageKey != null &&
                result.info.packages.none { it.key == selectedPackageKey }
            ) {
                selectedPackageKey = null
                store.saveAccountPackage(null)
            }
            accountNeedsLogin = false
            accountError = null
            accountNoPackages = false
        }
        AccountRepository.Result.NoPackages -> {
            accountInfo = null
            store.clearAccountInfo()
            accountNeedsLogin = false
            accountError = null
            accountNoPackages = true
        }
        // A logout leaves the cached accountInfo and the store untouched; only the login flag and
        // the message change.
        AccountRepository.Result.LoggedOut -> {
            accountNeedsLogin = true
            accountNoPackages = false
            accountError = "Сессия истекла — войдите снова"
        }
        is AccountRepository.Result.Failure -> {
            // Like LoggedOut, a failure keeps the previous accountInfo and the current
            // accountNeedsLogin value.
            accountNoPackages = false
            accountError = result.message
        }
    }
}
