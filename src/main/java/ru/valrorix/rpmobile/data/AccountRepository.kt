package ru.valrorix.rpmobile.data

import android.content.Context
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the account settings page with the session cookie and returns the
 * account info parsed from it.
 *
 * The request first tries to go around the app's own VPN and, if that fails,
 * falls back to a plain connection.
 */
object AccountRepository {

    sealed interface Result {
        data class Success(val info: AccountInfo) : Result
        /** No package is connected to the profile — nothing to show. */
        data object NoPackages : Result
        /** The session cookie is no longer valid. */
        data object LoggedOut : Result
        /** Network, HTTP or parse failure; [message] is safe to show. */
        data class Failure(val message: String) : Result
    }

    private const val PAGE_URL = "https://service.example/vpn/my_settings"
    private const val USER_AGENT = "RPmobile Android"

    /**
     * Never throws. Only an exception triggers the plain retry, so a Failure or LoggedOut returned
     * from the bypass attempt is final. When both attempts throw, the second exception decides the
     * message.
     */
    suspend fun fetch(cookie: String, context: Context): Result = withContext(Dispatchers.IO) {
        try {
            // Try around the VPN first, then a plain connection.
            request(cookie, context, bypass = true)
        } catch (e: Exception) {
            try {
                request(cookie, context, bypass = false)
            } catch (e2: Exception) {
                Result.Failure(describe(e2))
            }
        }
    }

    private fun request(cookie: String, context: Context, bypass: Boolean): Result {
        val conn = if (bypass) {
            ControlHttp.open(PAGE_URL, context)
        } else {
            ControlHttp.openDefault(PAGE_URL)
        }
        conn.requestMethod = "GET"
        conn.connectTimeout = 15000
        conn.readTimeout = 20000
        // Redirects are not followed, so a 3xx reaches the code check below and is read as logged
        // out instead of loading the page it points to.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("Cookie", cookie)
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml")
        conn.setRequestProperty("Accept-Language", "ru,en;q=0.8")
        conn.setRequestProperty("User-Agent", USER_AGENT)

        try {
            // Reading responseCode sends the request. I/O errors thrown here reach fetch's retry,
            // and the finally block disconnects on every path, including parsing.
            return when (val code = conn.responseCode) {
                // A redirect means the session is no longer valid.
                in 300..399 -> Result.LoggedOut
                // Only 200 is parsed; any other 2xx is reported as a failure.
                200 -> parseBody(conn)
                else -> Result.Failure("Сайт ответил кодом $code")
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun parseBody(conn: HttpURLConnection): Result {
        val html = conn.inputStream.bufferedReader().use { it.readText() }
        val parsed = AccountPageParser.parse(html)
        // Checked before noPackages, so a page flagged as both reports LoggedOut.
        if (parsed.loggedOut) return Result.LoggedOut
        if (parsed.noPackages) return Result.NoPackages
        val info = parsed.info ?: return Result.Failure("Не удалось разобрать параметры доступа")
        // fetchedAt is set when the fetch happens (epoch milliseconds), not from the page.
        return Result.Success(info.copy(fetchedAt = System.currentTimeMillis()))
    }

    private fun describe(e: Exception): String = "Сайт временно недоступен"
}
