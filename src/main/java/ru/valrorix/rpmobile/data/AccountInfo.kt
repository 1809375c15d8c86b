package ru.valrorix.rpmobile.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Данные аккаунта: список пакетов, PSK, баланс и время получения.
 * У аккаунта может быть несколько пакетов, каждый со своим сроком действия и сервером.
 */
data class AccountInfo(
    val packages: List<AccountPackage> = emptyList(),
    val psk: String? = null,
    val balance: String? = null,
    val fetchedAt: Long = 0,
) {
    /** Главный пакет для сводки на стартовом экране: первый после сортировки для показа. */
    val primary: AccountPackage? get() = packages.sortedForDisplay().firstOrNull()

    // Удобные проксирующие поля — читают данные главного пакета (или null, если пакетов нет).
    val server get() = primary?.server
    /**
     * Unlike the other fields, this is empty instead of null when there are no packages.
     */
    val protocols get() = primary?.protocols ?: emptyList()
    val username get() = primary?.username
    val password get() = primary?.password
    val expiresAt get() = primary?.expiresAt
    val expiresText get() = primary?.expiresText
    val status get() = primary?.status
    val orderNumber get() = primary?.orderNumber
    val orderDate get() = primary?.orderDate
    val plan get() = primary?.plan
    val accessAllowed get() = primary?.accessAllowed
    val daysLeft get() = primary?.daysLeft

    fun toJson(): String = JSONObject()
        .put("packages", JSONArray().apply { packages.forEach { put(JSONObject(it.toJson())) } })
        .put("fetchedAt", fetchedAt)
        .put("psk", psk)
        .put("balance", balance)
        .toString()

    companion object {
        // Any parse error gives null, including a non-numeric "expiresAt" in the flat layout.
        fun fromJson(raw: String): AccountInfo? = runCatching {
            val o = JSONObject(raw)
            // An existing "packages" array is used even when it is empty. The flat layout is read
            // only when the key is absent. Entries that are not objects, or that fromJson returns
            // as null, are dropped.
            val packages = o.optJSONArray("packages")?.let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    arr.optJSONObject(i)?.let { AccountPackage.fromJson(it.toString()) }
                }
            } ?: o.legacyPackage()?.let(::listOf) ?: emptyList()

            AccountInfo(
                packages = packages,
                psk = o.optString("psk").ifBlank { null },
                balance = o.optString("balance").ifBlank { null },
                fetchedAt = o.optLong("fetchedAt"),
            )
        }.getOrNull()

        /**
         * Читает старую плоскую JSON-карту пакета внутри AccountInfo
         * (поля лежали на верхнем уровне, без вложенного "packages").
         */
        private fun JSONObject.legacyPackage(): AccountPackage? {
            val protos = optJSONArray("protocols") ?: JSONArray()
            val pkg = AccountPackage(
                orderNumber = optString("orderNumber").ifBlank { null },
                orderDate = optString("orderDate").ifBlank { null },
                plan = optString("plan").ifBlank { null },
                server = optString("server").ifBlank { null },
                protocols = (0 until protos.length()).map { protos.getString(it) },
                username = optString("username").ifBlank { null },
                password = optString("password").ifBlank { null },
                expiresAt = if (has("expiresAt")) getLong("expiresAt") else null,
                expiresText = optString("expiresText").ifBlank { null },
                status = optString("status").ifBlank { null },
            )
            // A flat object with neither server nor username counts as having no package.
            return pkg.takeIf { it.server != null || it.username != null }
        }
    }
}
