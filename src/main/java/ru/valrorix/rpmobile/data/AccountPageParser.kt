/*
 * Turns the HTML of the account page into a Parsed result. parse first looks for a login form,
 * then reads packages from the table markup through parsePackages. If none are found, it falls
 * back to parseFlatPackage on the normalized body text, and failing that it decides between the
 * logged-out and no-packages states. Both package paths cut field values with valueAfter, which
 * ends each value at the nearest following entry of labels, so that list and valueAfter must be
 * kept in step. The PSK and balance come from the whole page text, not from each package. Expiry
 * dates become epoch millis in the device's default time zone.
 */
package ru.valrorix.rpmobile.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Парсер страницы личного кабинета.
 *
 * Пакеты ищутся по HTML-разметке (а не только по .text()) — так надёжнее
 * сматчить значения к «лейблам». Если по разметке ничего не нашлось, есть
 * резервный разбор одиночного пакета по плоскому тексту страницы.
 */
object AccountPageParser {

    /** Результат разбора. */
    data class Parsed(
        val info: AccountInfo?,
        val loggedOut: Boolean,
        val noPackages: Boolean = false,
    )

    /** Лейблы-разделители секций. Значение после лейбла режется на следующем лейбле. */
    private val labels = listOf(
        "Номер заказа:",
        "Время заказа:",
        "Тарифный план:",
        "",
        "Адрес VPN сервера:",
        "Протоколы:",
        "Информация о кластере",
        "Пользователь:",
        "Пароль:",
        "Дата окончания доступа:",
        "Доступ разрешен",
        "Доступ запрещен",
        "Доступ приостановлен",
        "Ваш баланс:",
    )

    // Возможные статусы доступа пакета.
    private val statuses = listOf("Доступ разрешен", "Доступ запрещен", "Доступ приостановлен")

    /**
     * Phrases are compared case-insensitively against the page text, and any hit marks an
     * authorized page that has no orders.
     */
    private val noOrdersMarkers = listOf(
        "нет заказов", "заказов нет", "нет активных заказов", "заказы отсутствуют",
    )

    // PSK всплывает в тексте как "Shared Secret:" / "Pre-shared Key:". Иногда
    // между словом и двоеточием стоит хвост, поэтому допускаем небольшой "шум" между.
    private val pskRegex = Regex(
        """(?:Shared Secret|Pre-shared Key)[^:]{0,120}:\s*([^\s,;]+)""",
        RegexOption.IGNORE_CASE,
    )

    private val balanceRegex = Regex("", RegexOption.IGNORE_CASE)

    private val hostRegex = Regex("", RegexOption.IGNORE_CASE)
    private val dateRegex = Regex("")

    /**
     * Date-time patterns are tried before date-only ones. A value with seconds matches the first
     * or third pattern, and one without seconds falls through to the second or fourth.
     */
    private val dateTimeFormats = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm")
    private val dateFormats = listOf("yyyy-MM-dd", "dd.MM.yyyy")

    /**
     * The order of checks matters. The login form comes first, so a login page is never read as
     * packages. Markup comes before flat text, so per-cell values win. The no-packages markers are
     * checked only when neither path produced a package.
     */
    fun parse(html: String): Parsed {
        val doc = Jsoup.parse(html)

        // На странице форма логина — сессия не авторизована.
        if (doc.selectFirst("input[name=pass]") != null) {
            return Parsed(info = null, loggedOut = true)
        }

        /**
         * Body text is normalized once and shared by the flat fallback, PSK, balance and marker
         * checks. A missing body gives an empty string.
         */
        val text = normalize(doc.body()?.text().orEmpty())

        val blocks = parsePackages(doc)
        if (blocks.isNotEmpty()) {
            // The current time is stored as the moment the data was parsed.
            return Parsed(
                AccountInfo(blocks, extractPsk(text), extractBalance(text), System.currentTimeMillis()),
                loggedOut = false,
            )
        }

        // Fallback: одиночный пакет по плоскому тексту.
        val flat = parseFlatPackage(text)
        if (flat != null) {
            return Parsed(AccountInfo(listOf(flat), extractPsk(text), extractBalance(text), System.currentTimeMillis()), loggedOut = false)
        }

        if (text.contains("", ignoreCase = true)) {
            return Parsed(info = null, loggedOut = true)
        }

        // Авторизован, но пакетов нет: есть секция заказа со статусом логина
        // либо явная отметка об отсутствии заказов.
        val hasOrderSection = text.contains("Параметры заказа") && text.contains("Статус логина")
        val hasNoOrdersMarker = noOrdersMarkers.any { text.contains(it, ignoreCase = true) }
        /**
         * noPackages is false when neither signal is present, which leaves an authorized page
         * where nothing was recognized.
         */
        return Parsed(info = null, loggedOut = false, noPackages = hasOrderSection || hasNoOrdersMarker)
    }

    /**
     * Each matched element needs at least three cells: the first holds the order fields, the
     * second holds server, credentials and expiry, and the third holds the status. Packages are
     * returned in document order.
     */
    private fun parsePackages(doc: Document): List<AccountPackage> {
        val out = mutableListOf<AccountPackage>()
        for (tbl in doc.select("")) {
            val tds = tbl.select("")
            if (tds.size < 3) continue
            val orderTd = normalize(tds[0].text())
            val dateTd = normalize(tds[1].text())
            val nameTd = normalize(tds[2].text())

            // An element without an order number is skipped, so an unrelated table never becomes a
            // package.
            val orderId = valueAfter(orderTd, "Номер заказа:") ?: continue
            // When dateRegex matches, only the matched part is kept. Otherwise the whole value is
            // used both as display text and as input to parseDate.
            val dateText = valueAfter(dateTd, "Дата окончания доступа:")
                ?.let { dateRegex.find(it)?.value ?: it }

            out += AccountPackage(
                orderNumber = orderId,
                orderDate = valueAfter(orderTd, "Время заказа:"),
                plan = valueAfter(orderTd, "Тарифный план:"),
                cluster = valueAfter(dateTd, "Информация о кластере")?.let { firstToken(it) },
                server = valueAfter(dateTd, "Адрес VPN сервера:")?.let(::cleanHost),
                protocols = parseProtocols(valueAfter(dateTd, "Протоколы:")),
                username = valueAfter(dateTd, "Пользователь:"),
                password = valueAfter(dateTd, "Пароль:"),
                expiresAt = dateText?.let(::parseDate),
                expiresText = dateText,
                status = statuses.firstOrNull { nameTd.contains(it) },
            )
        }
        return out
    }

    /** Резервный парс одиночного пакета по плоскому тексту. */
    private fun parseFlatPackage(text: String): AccountPackage? {
        // Хотя бы один из ключевых лейблов блока пакета должен присутствовать.
        if (valueAfter(text, "Адрес VPN сервера:") == null && valueAfter(text, "Пользователь:") == null) {
            // Returns null unless the server or username label yields a value, so a page without
            // those fields is never treated as a package.
            return null
        }
        val dateText = valueAfter(text, "Дата окончания доступа:")
            ?.let { dateRegex.find(it)?.value ?: it }
        // This path sets no cluster. Its status is searched across the whole page text, not within
        // one cell.
        return AccountPackage(
            orderNumber = valueAfter(text, "Номер заказа:"),
            orderDate = valueAfter(text, "Время заказа:"),
            plan = valueAfter(text, "Тарифный план:"),
            server = valueAfter(text, "Адрес VPN сервера:")?.let(::cleanHost),
            protocols = parseProtocols(valueAfter(text, "Протоколы:")),
            username = valueAfter(text, "Пользователь:"),
            password = valueAfter(text, "Пароль:"),
            expiresAt = dateText?.let(::parseDate),
            expiresText = dateText,
            status = statuses.firstOrNull { text.contains(it) },
        )
    }

    /**
     * Uses the first match on the page. Group 1 stops at whitespace, a comma or a semicolon, so
     * "Shared Secret: abc123, more" gives "abc123".
     */
    private fun extractPsk(text: String): String? =
        pskRegex.find(text)?.groupValues?.get(1)?.trim()

    /**
     * Takes group 1 of the first balanceRegex match and strips it by replacement. A result that is
     * blank after that becomes null.
     */
    private fun extractBalance(text: String): String? =
        balanceRegex.find(text)?.groupValues?.get(1)
            ?.let { Regex("").replace(it, "") }
            ?.takeIf { it.isNotBlank() }

    private fun normalize(s: String): String =
        s.replace('\u00A0', ' ').replace(Regex(""), " ").trim()

    /** Возвращает текст после [label] до следующего вхождения любого лейбла, либо null. */
    private fun valueAfter(text: String, label: String): String? {
        // Only the first occurrence of the label is used, and later repeats are ignored.
        val start = text.indexOf(label)
        if (start < 0) return null
        val after = start + label.length
        // The value ends at the closest occurrence of any label after its start, or at the end of
        // the text. For "Пользователь: user1 Пароль: x" with the label "Пользователь:", the end is
        // the position of "Пароль:", giving "user1".
        val end = labels.mapNotNull { l -> text.indexOf(l, after).takeIf { it > after } }
            .minOrNull() ?: text.length
        // Blank values and values longer than 120 characters become null, which keeps a value that
        // ran past its section out of the result.
        return text.substring(after, end).trim().takeIf { it.isNotBlank() && it.length <= 120 }
    }

    private fun cleanHost(raw: String): String {
        // Берём имя хоста в нижнем регистре; если не нашлось — исходный текст без пробелов по краям.
        val m = hostRegex.find(raw)
        // Returns group 1 in lowercase when hostRegex matches, and otherwise the raw text trimmed.
        return m?.groupValues?.get(1)?.lowercase() ?: raw.trim()
    }

    private fun firstToken(raw: String): String? =
        raw.trim().split(*charArrayOf()).firstOrNull()?.takeIf { it.isNotBlank() }

    /**
     * Matching ignores case because the raw value is uppercased. The result follows the fixed
     * candidate order, not the order on the page, and null input gives an empty list.
     */
    private fun parseProtocols(raw: String?): List<String> {
        if (raw == null) return emptyList()
        val upper = raw.uppercase()
        return listOf("", "", "", "").filter { upper.contains(it) }
    }

    /**
     * A return inside runCatching leaves the function on the first pattern that parses, and
     * failures are swallowed. A date-only value maps to the start of that day in the system zone.
     */
    private fun parseDate(raw: String): Long? {
        for (f in dateTimeFormats) {
            runCatching {
                return LocalDateTime.parse(raw, DateTimeFormatter.ofPattern(f))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }
        }
        for (f in dateFormats) {
            runCatching {
                return LocalDate.parse(raw, DateTimeFormatter.ofPattern(f))
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
            }
        }
        // Reached only when every pattern fails, so expiresAt stays null while expiresText still
        // holds the raw text.
        return null
    }
}
