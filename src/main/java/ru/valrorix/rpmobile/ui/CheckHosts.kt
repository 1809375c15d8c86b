package ru.valrorix.rpmobile.ui

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Проверяет каждый хост из [hosts] параллельно: резолвит IP через DNS и пробует TCP-коннект
 * к :443. Возвращает результаты в порядке исходного списка; время — длительность TCP-проверки
 * в мс или -1, если хост недоступен.
 */
internal suspend fun checkHosts(
    hosts: List<String>,
): List<Pair<Triple<String, String?, Boolean>, Long>> = coroutineScope {
    hosts.map { host ->
        async {
            val resolved = runCatching { InetAddress.getByName(host).hostAddress }.getOrNull()
            // Timing starts after DNS, so ms covers only the TCP connect, not name resolution.
            val t0 = System.currentTimeMillis()
            // нет IP — TCP и пробовать бессмысленно
            val alive = resolved != null && runCatching {
                // Connects to port 443 with a 2500 ms timeout; the socket is closed as soon as the
                // connect returns.
                Socket().use { it.connect(InetSocketAddress(resolved, 443), 2500) }
            }.isSuccess
            // -1 marks an unreachable host, so 0 ms stays a valid result.
            val ms = if (alive) System.currentTimeMillis() - t0 else -1L
            Triple(host, resolved, alive) to ms
        }
    }.awaitAll()
}
