/*
 * Checks a session cookie through AccountRepository and acts on each of its four results. Success
 * and NoPackages flush WebView cookies, store the cookie on the IO dispatcher and call
 * onSessionSaved; only Success also stores the account info. LoggedOut and Failure clear
 * verifying; only on a manual attempt do they re-enable the confirm button and show an error, so
 * an automatic check that fails just logs.
 */
package ru.valrorix.rpmobile.ui

import android.util.Log
import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.valrorix.rpmobile.data.AccountRepository
import ru.valrorix.rpmobile.data.SecretStore

/** Проверить сессию по cookie; при успехе сохранить её и вызвать onSessionSaved. */
internal suspend fun AccountLoginActivity.verifyAndFinish(cookie: String, manual: Boolean) {
        when (val result = AccountRepository.fetch(cookie, applicationContext)) {
            is AccountRepository.Result.Success -> {
                CookieManager.getInstance().flush()
                // Both SecretStore writes run on the IO dispatcher, and onSessionSaved is called
                // only after they finish.
                withContext(Dispatchers.IO) {
                    val store = SecretStore(applicationContext)
                    store.saveAccountSession(cookie)
                    store.saveAccountInfo(result.info)
                }
                Log.i("AccountLogin", "сессия подтверждена, аккаунт сохранён")
                onSessionSaved()
            }
            AccountRepository.Result.NoPackages -> {
                CookieManager.getInstance().flush()
                withContext(Dispatchers.IO) {
                    SecretStore(applicationContext).saveAccountSession(cookie)
                }
                Log.i("AccountLogin", "сессия подтверждена, активных пакетов нет")
                onSessionSaved()
            }
            AccountRepository.Result.LoggedOut -> {
                verifying = false
                if (manual) {
                    confirm.isEnabled = true
                    // If pageError is null, the message falls back to a hint to check the login,
                    // the password and the picture code.
                    showStatus("Вход не выполнен: ${pageError ?: "проверьте логин, пароль и код с картинки"}", true)
                }
                Log.i("AccountLogin", "сессия не авторизована")
            }
            is AccountRepository.Result.Failure -> {
                verifying = false
                if (manual) {
                    confirm.isEnabled = true
                    showStatus("Не удалось проверить вход: ${result.message}", true)
                }
                Log.w("AccountLogin", "проверка не удалась: ${result.message}")
            }
        }
    }
