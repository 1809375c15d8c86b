/*
 * Holds one account's order, server and login details as a data class, turns them into a JSON
 * string and rebuilds them from one. toJson writes only the non-null fields, plus a protocols
 * array that is always present. fromJson reads them back and turns blank strings into null, so a
 * round trip keeps every non-blank field. Derived properties compute the days left until expiry
 * and a lookup key from the stored values.
 */
package ru.valrorix.rpmobile.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

data class AccountPackage(
    val orderNumber: String? = null,
    val orderDate: String? = null,
    val plan: String? = null,
    val cluster: String? = null,
    val server: String? = null,
    val protocols: List<String> = emptyList(),
    val username: String? = null,
    val password: String? = null,
    val expiresAt: Long? = null,
    val expiresText: String? = null,
    val status: String? = null
) {
    // Access is granted when the status text contains "разрешен" ("allowed").
    val accessAllowed: Boolean?
        get() = status?.let { it.contains("разрешен", ignoreCase = true) }

    /**
     * Counts whole calendar days from today to the expiry date in the device's time zone. The
     * result is 0 on the expiry day and negative after it; for example, an expiry at noon tomorrow
     * gives 1.
     */
    val daysLeft: Long?
        get() = expiresAt?.let {
            val endDate = Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate()
            ChronoUnit.DAYS.between(LocalDate.now(), endDate)
        }

    /**
     * Uses orderNumber unless it is null or blank, otherwise username, and gives an empty string
     * when both are missing.
     */
    val key: String
        get() = orderNumber?.takeIf { it.isNotBlank() } ?: username.orEmpty()

    fun toJson(): String {
        val json = JSONObject()
        val protocolsArray = JSONArray()
        protocols.forEach(protocolsArray::put)
        json.put("protocols", protocolsArray)
        orderNumber?.let { json.put("orderNumber", it) }
        orderDate?.let { json.put("orderDate", it) }
        plan?.let { json.put("plan", it) }
        cluster?.let { json.put("cluster", it) }
        server?.let { json.put("server", it) }
        username?.let { json.put("username", it) }
        password?.let { json.put("password", it) }
        expiresAt?.let { json.put("expiresAt", it) }
        expiresText?.let { json.put("expiresText", it) }
        status?.let { json.put("status", it) }
        return json.toString()
    }

    companion object {
        fun fromJson(raw: String): AccountPackage? {
            // A parse failure, such as malformed JSON or a non-numeric expiresAt, returns null
            // instead of throwing.
            return runCatching {
                val json = JSONObject(raw)
                // A missing protocols key gives an empty list rather than a failure.
                val protocolsArray = json.optJSONArray("protocols") ?: JSONArray()
                AccountPackage(
                    orderNumber = json.optString("orderNumber").takeIf { it.isNotBlank() },
                    orderDate = json.optString("orderDate").takeIf { it.isNotBlank() },
                    plan = json.optString("plan").takeIf { it.isNotBlank() },
                    cluster = json.optString("cluster").takeIf { it.isNotBlank() },
                    server = json.optString("server").takeIf { it.isNotBlank() },
                    protocols = buildList {
                        for (index in 0 until protocolsArray.length()) {
                            add(protocolsArray.getString(index))
                        }
                    },
                    username = json.optString("username").takeIf { it.isNotBlank() },
                    password = json.optString("password").takeIf { it.isNotBlank() },
                    expiresAt = if (json.has("expiresAt")) json.getLong("expiresAt") else null,
                    expiresText = json.optString("expiresText").takeIf { it.isNotBlank() },
                    status = json.optString("status").takeIf { it.isNotBlank() }
                )
            }.getOrNull()
        }
    }
}
