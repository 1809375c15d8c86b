package ru.valrorix.rpmobile.ui

import ru.valrorix.rpmobile.data.SecretStore

/** Поднять сохранённый session cookie (если есть). */
internal fun AccountLoginActivity.restoreSessionCookie(): String? =
        runCatching { SecretStore(applicationContext).loadAccountSession() }.getOrNull()
