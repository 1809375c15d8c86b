package ru.valrorix.rpmobile.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import ru.valrorix.rpmobile.BuildConfig

/**
 * Проверка манифеста `update.json` с информацией о новой версии приложения.
 *
 * Формат `update.json`:
 * ```json
 * {
 *   "versionCode": 21,
 *   "versionName": "...",
 *   "url": "...",
 *   "size": 12345678,
 *   "sha256": "abc...",
 *   "changelog": "..."
 * }
 * ```
 */
object SelfUpdate {

    /** Канонический URL манифеста обновлений исполняемого файла. */
    const val UPDATE_URL = "https://updates.example/files/app/update.json"

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val size: Long,
        val sha256: String,
        val changelog: String,
    )

    /**
     * GET update.json и парсим. При любой ошибке — null (считаем, что
     * обновления нет). Таймаут — 10с connect / 15с read: update.json
     * крошечный, медлить незачем.
     *
     * Вызов безопасен в фоновом потоке (сам переключается на
     * Dispatchers.IO).
     */
    suspend fun check(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        if (!isEnabled()) return@withContext null
        val body = downloadText(UPDATE_URL, context) ?: return@withContext null
        // 21 — versionCode текущей сборки: возвращаем только более новую версию.
        parse(body)?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }

    /**
     * versionCode and url are required, and a missing or mistyped one yields null. The other
     * fields default to empty strings and size 0, so {"versionCode":22,"url":"u"} parses.
     */
    fun parse(json: String): UpdateInfo? {
        return try {
            val obj = JSONObject(json)
            UpdateInfo(
                versionCode = obj.getInt("versionCode"),
                versionName = obj.optString("versionName"),
                url = obj.getString("url"),
                size = obj.optLong("size", 0L),
                sha256 = obj.optString("sha256"),
                changelog = obj.optString("changelog"),
            )
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Скачивает небольшой текстовый файл через ControlHttp.
     * Возвращает null при ошибке.
     */
    internal fun downloadText(address: String, context: Context): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = ControlHttp.open(address, context).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                // HttpURLConnection follows redirects only within one protocol. A switch between
                // http and https returns the 3xx, which yields null.
                instanceFollowRedirects = true
                requestMethod = "GET"
                setRequestProperty("User-Agent", "RPmobile/1.4.6")
            }
            // Non-2xx statuses return null, and the finally block still disconnects.
            if (conn.responseCode !in 200..299) return null
            // The whole body is read into memory and decoded as UTF-8.
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (_: Throwable) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * While this is false, check() returns null without any request.
     */
    fun isEnabled(): Boolean = true
}
