/*
 * Downloads two directory pages, pulls host names with either domain suffix out of their text, and
 * sorts them into titled groups in a fixed order. fetch joins the pages and passes the text to
 * parse. merge combines a fetched result with the groups already held, and ensurePinned then
 * places the pinned groups.
 */
package ru.valrorix.rpmobile.data

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ServerDirectory {

    private val pages = listOf(
        "https://www.directory.example/eu.alivevpn.com",
        "https://www.directory.example/ru-5.atomintersoft.com",
    )

    /**
     * Captures one DNS label (starting with a letter, at most 63 characters, not ending in a
     * hyphen) followed by either suffix; matching ignores case.
     */
    private val hostRegex = Regex("""([a-z](?:[a-z0-9-]{0,61}[a-z0-9])?\.(?:alivevpn|atomintersoft)\.com)""", RegexOption.IGNORE_CASE)
    private val tagRegex = Regex("<[^>]*>")
    /**
     * Rejoins names that markup had split, so "eu .x.com" becomes "eu.x.com" once the tags are
     * stripped.
     */
    private val spaceBeforePunctuation = Regex("""\s+([-.])""")

    private val clusterTitles = setOf(
        "Кластер eu.alivevpn.com",
        "Кластер ru-5.atomintersoft.com",
        "Серверы вне кластера",
    )

    suspend fun fetch(context: Context?): List<ServerGroup>? = withContext(Dispatchers.IO) {
        val site = buildString {
            for (page in pages) {
                // A single failed page aborts the whole fetch with null rather than giving a
                // partial list.
                append(download(page, context) ?: return@withContext null)
                // The newline stops the last host of one page from running into the first host of
                // the next.
                append('\n')
            }
        }
        parse(site)
    }

    fun parse(html: String): List<ServerGroup>? {
        val text = html.replace(tagRegex, "").replace(spaceBeforePunctuation, "$1")
        // Lowercasing before toSet also drops duplicates that differ only in case.
        val hosts = hostRegex.findAll(text).map { it.groupValues[1].lowercase() }.toSet()
        if (hosts.isEmpty()) return null

        // First-suffix hosts containing "-spb-" go only to the out-of-cluster group and are left
        // out of the first cluster group.
        val outside = hosts.filter { isOutsideCluster(it) }
        val alive = hosts.filter { it.endsWith(".alivevpn.com") && it !in outside }
        val atomintersoft = hosts.filter { it.endsWith(".atomintersoft.com") }

        // Groups come in a fixed order: first cluster, second cluster, then out-of-cluster. Empty
        // groups are skipped, and an all-empty result becomes null.
        return buildList {
            if (alive.isNotEmpty()) add(ServerGroup("Кластер eu.alivevpn.com", sortHosts(alive, "eu.alivevpn.com")))
            if (atomintersoft.isNotEmpty()) add(ServerGroup("Кластер ru-5.atomintersoft.com", sortHosts(atomintersoft, "ru-5.atomintersoft.com")))
            if (outside.isNotEmpty()) add(ServerGroup("Серверы вне кластера", sortHosts(outside, null)))
        }.ifEmpty { null }
    }

    fun merge(current: List<ServerGroup>, fetched: List<ServerGroup>): List<ServerGroup> = ensurePinned(buildList {
        for (title in listOf("Кластер eu.alivevpn.com", "Кластер ru-5.atomintersoft.com", "Серверы вне кластера")) {
            // The fetched group wins when present; otherwise the current one is kept, so a fetch
            // without an out-of-cluster group keeps the old one.
            val group = fetched.find { it.title == title } ?: current.find { it.title == title }
            if (group != null && group.hosts.isNotEmpty()) add(group)
        }
        // Non-cluster groups from current follow in their existing order.
        addAll(current.filter { it.title !in clusterTitles })
    })

    /**
     * Переносит каждую группу из [pinnedServerGroups] сразу после кластерной
     * группы eu.alivevpn.com (или в конец списка, если её нет). Хосты уже
     * имеющейся группы с тем же заголовком объединяются с закреплёнными.
     */
    fun ensurePinned(groups: List<ServerGroup>): List<ServerGroup> {
        val result = groups.toMutableList()
        for (pinned in pinnedServerGroups) {
            val idx = result.indexOfFirst { it.title == pinned.title }
            // Removing the old group first keeps it out of the insert index below. distinct keeps
            // existing hosts ahead of the pinned ones.
            val existingHosts = if (idx >= 0) result.removeAt(idx).hosts else emptyList()
            val mergedHosts = (existingHosts + pinned.hosts).distinct()
            /* Размещаем сразу после первой кластерной группы (eu.alivevpn.com), если она есть, иначе в конец. */
            val insertAt = result.indexOfFirst { it.title == "Кластер eu.alivevpn.com" }
                .let { if (it >= 0) it + 1 else result.size }
            // Each insert lands directly after the cluster group, so later pinned groups end up
            // before earlier ones.
            result.add(insertAt, ServerGroup(pinned.title, mergedHosts))
        }
        return result
    }

    private fun isOutsideCluster(host: String): Boolean =
        host.endsWith(".alivevpn.com") && "-spb-" in host

    private fun sortHosts(hosts: Collection<String>, clusterRoot: String?): List<String> =
        hosts.sortedWith(compareBy { if (it == clusterRoot) "" else Regex("""\d+""").replace(it) { m -> m.value.padStart(4, '0') } })

    private fun download(address: String, context: Context?): String? {
        return try {
            val connection = ControlHttp.open(address, context)
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = true
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "RPmobile/1.0 (Android)")
            connection.setRequestProperty("Accept", "text/html")
            try {
                // A non-2xx status yields null, and the finally block still disconnects.
                if (connection.responseCode !in 200..299) return null
                connection.inputStream.bufferedReader().use { it.readText() }
            } finally {
                connection.disconnect()
            }
        } catch (_: Throwable) {
            null
        }
    }
}
