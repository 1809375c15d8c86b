package ru.valrorix.rpmobile.vpn

import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.valrorix.rpmobile.data.AppSplitMode

/** Разбор и применение настроек split-tunnel (обход VPN по IP/CIDR и по доменам). */
object SplitTunnel {

    /** Результат резолва доменов: адреса по удачным доменам + причины по неудачным. */
    data class Resolution(
        val addresses: Map<String, List<String>>,
        val failed: Map<String, String>,
    ) {
        val ips: List<String> get() = addresses.values.flatten().distinct()
    }

    /** Список доменов: по одному в строке, `#`/`//` — комментарий, `*.` отрезается. */
    fun parseDomains(text: String): List<String> =
        text.lineSequence()
            .map { it.substringBefore('#').substringBefore("//").trim().lowercase() }
            .map { it.removePrefix("*.") }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()

    /** Разрешает домены во всех IP A/AAAA (IO). */
    suspend fun resolve(domains: List<String>): Resolution = withContext(Dispatchers.IO) {
        val addresses = mutableMapOf<String, List<String>>()
        val failed = mutableMapOf<String, String>()
        for (domain in domains) {
            runCatching {
                InetAddress.getAllByName(domain).mapNotNull { it.hostAddress }.distinct()
            }.onSuccess { ips ->
                if (ips.isEmpty()) failed[domain] = "нет адресов" else addresses[domain] = ips
            }.onFailure { error ->
                failed[domain] = error.message ?: "не удалось разрешить"
            }
        }
        Resolution(addresses, failed)
    }

    /** IP → CIDR-префиксы (/32 или /128) под `AllowedIPs` пира. */
    fun routes(ips: List<String>): List<String> =
        ips.map { if (':' in it) "$it/128" else "$it/32" }.distinct()

    /** DNS-серверы для `DNS = …`: пустые элементы и дубли убираются. */
    fun parseDnsServers(text: String): List<String> =
        text.split(*charArrayOf())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()

    /** IPv4-литерал или IPv6-литерал (адрес, не хостнейм). */
    fun isIpLiteral(value: String): Boolean =
        if (value.matches(Regex(""))) {
            value.split(*charArrayOf()).all { it.toInt() in 0..255 }
        } else {
            ':' in value && value.matches(Regex(""))
        }

    /**
     * Переписывает `AllowedIPs` в `[Peer]`, (опционально) `DNS` и строку
     * Included/ExcludedApplications в `[Interface]` готового wg-quick конфига.
     * Если в секции `[Interface]` уже есть `DNS`, а `dnsServers` непустой — строка
     * заменяется, иначе добавляется сразу после заголовка секции.
     * @throws IllegalArgumentException если заданы `routes`, но в конфиге нет секции `[Peer]`,
     *   или нужно добавить `DNS`/строку приложений, но нет секции `[Interface]`.
     */
    fun applyOverrides(
        configText: String,
        routes: List<String>?,
        dnsServers: List<String>,
        appMode: AppSplitMode = AppSplitMode.OFF,
        appPackages: List<String> = emptyList(),
    ): String {
        if (routes == null && dnsServers.isEmpty() && appMode == AppSplitMode.OFF) return configText
        // Per-app split (Included/ExcludedApplications) — только в секции [Interface], сразу
        // после заголовка.
        val appLine = when (appMode) {
            AppSplitMode.ONLY_SELECTED -> "IncludedApplications = ${appPackages.joinToString(", ")}"
            AppSplitMode.EXCEPT_SELECTED -> "ExcludedApplications = ${appPackages.joinToString(", ")}"
            AppSplitMode.OFF -> null
        }.takeIf { appPackages.isNotEmpty() }
        var inInterface = false
        var inPeer = false
        var peerSeen = false
        var dnsReplaced = false
        val out = mutableListOf<String>()
        for (line in configText.lines()) {
            val trimmed = line.trim()
            when {
                trimmed.startsWith("[") && trimmed.endsWith("]") -> {
                    inInterface = trimmed.equals("[Interface]", ignoreCase = true)
                    inPeer = trimmed.equals("[Peer]", ignoreCase = true)
                    out += line
                    if (inPeer && routes != null) {
                        out += "AllowedIPs = ${routes.joinToString(", ")}"
                        peerSeen = true
                    }
                }
                inInterface && dnsServers.isNotEmpty() && trimmed.startsWith("DNS", ignoreCase = true) -> {
                    if (dnsServers.isNotEmpty() && !dnsReplaced) {
                        out += "DNS = ${dnsServers.joinToString(", ")}"
                        dnsReplaced = true
                    }
                    // исходная DNS-строка дропается (заменена выше)
                }
                // Старые Included/ExcludedApplications вычищаются, когда задаётся новая строка
                // приложений — так же, как AllowedIPs/DNS.
                (appLine != null && inInterface &&
                    (trimmed.startsWith("IncludedApplications", ignoreCase = true) ||
                        trimmed.startsWith("ExcludedApplications", ignoreCase = true))) -> Unit
                inPeer && routes != null && trimmed.startsWith("AllowedIPs", ignoreCase = true) -> Unit
                else -> out += line
            }
        }
        require(routes == null || peerSeen) { "В конфигурации нет секции [Peer]" }
        if (dnsServers.isNotEmpty() && !dnsReplaced) {
            val interfaceIndex = out.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
            require(interfaceIndex >= 0) { "В конфигурации нет секции [Interface]" }
            out.add(interfaceIndex + 1, "DNS = ${dnsServers.joinToString(", ")}")
        }
        if (appLine != null) {
            val interfaceIndex = out.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
            require(interfaceIndex >= 0) { "В конфигурации нет секции [Interface]" }
            out.add(interfaceIndex + 1, appLine)
        }
        return out.joinToString("\n")
    }
}
