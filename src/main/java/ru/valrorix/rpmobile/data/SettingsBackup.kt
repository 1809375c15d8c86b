/*
 * Turns all stored app settings into one password-protected backup file and restores them from
 * such a file. Export runs collect, toJson, gzip and encrypt in turn; import runs decrypt, ungzip
 * and fromJson and returns a Snapshot. Import never writes anything itself, so the caller must
 * pass the result to apply to put it into SecretStore. The only state is the header constants,
 * which encrypt and decrypt must agree on.
 */
package ru.valrorix.rpmobile.data

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONObject

import ru.valrorix.rpmobile.vpn.SpeedEndpoint

/**
 * Полный бэкап настроек RPmobile в один зашифрованный файл.
 *
 * В бэкапе: все WG-профили, профили L2TP и SSTP, сплит-туннель,
 * доверенные сертификаты, флаг «небезопасный SSTP», группы серверов,
 * endpoints для теста скорости и выбранный протокол.
 *
 * Формат файла:  [4 байта magic "RPBK"][1 байт версия][16 байт соль][12 байт IV]
 *                [AES-256-GCM ciphertext GZIP(JSON)]
 * Ключ выводится из пароля через PBKDF2WithHmacSHA256.
 */
object SettingsBackup {

    /**
     * Written as four ASCII bytes at offset 0; decrypt checks it before it derives any key.
     */
    private const val MAGIC = "RPBK"
    private const val VERSION = 1
    private const val SALT_SIZE = 16
    private const val IV_SIZE = 12
    /**
     * 4 + 1 + 16 + 12 = 33 bytes: the version is at offset 4, the salt at 5..20, the IV at 21..32,
     * and the ciphertext starts at 33.
     */
    private const val HEADER_SIZE = 4 + 1 + SALT_SIZE + IV_SIZE

    /** Снимок всех настраиваемых данных приложения. */
    data class Snapshot(
        val profiles: List<WireGuardProfile>,
        val l2tp: L2tpProfile?,
        val sstp: L2tpProfile?,
        val split: SplitTunnelSettings,
        val trustedCerts: Map<String, Set<String>>,
        val sstpInsecure: Boolean,
        val serverGroups: List<ServerGroup>,
        val speedEndpoints: List<SpeedEndpoint>,
        val selectedProtocol: SelectedProtocol
    )

    /** Соберёт текущее состояние из SecretStore (для экспорта). */
    fun collect(store: SecretStore): Snapshot = Snapshot(
        profiles = store.loadProfiles(),
        l2tp = store.loadL2tp(),
        sstp = store.loadSstp(),
        split = store.loadSplitTunnel(),
        trustedCerts = store.loadTrustedCerts(),
        sstpInsecure = store.isSstpInsecure(),
        serverGroups = store.loadServerGroups(),
        speedEndpoints = store.loadSpeedEndpoints(),
        selectedProtocol = store.loadSelectedProtocol()
    )

    /** Записывает снимок обратно в SecretStore. */
    fun apply(store: SecretStore, s: Snapshot) {
        /**
         * The profile list is overwritten as a whole, and a null L2TP or SSTP entry clears the
         * stored one, so a restore replaces the current settings instead of merging with them.
         */
        store.saveProfiles(s.profiles)
        if (s.l2tp != null) store.saveL2tp(s.l2tp) else store.clearL2tp()
        if (s.sstp != null) store.saveSstp(s.sstp) else store.clearSstp()
        store.saveSplitTunnel(s.split)
        store.saveTrustedCerts(s.trustedCerts)
        store.setSstpInsecure(s.sstpInsecure)
        store.saveServerGroups(s.serverGroups)
        store.saveSpeedEndpoints(s.speedEndpoints)
        store.saveSelectedProtocol(s.selectedProtocol)
    }

    /** Полный экспорт: снимок → JSON → GZIP → AES-GCM. */
    fun export(store: SecretStore, passphrase: String): ByteArray {
        // encrypt draws a new salt and IV on every call, so two exports of the same settings give
        // different bytes.
        val json = toJson(collect(store)).toByteArray(Charsets.UTF_8)
        return encrypt(gzip(json), passphrase)
    }

    /** Полный импорт: AES-GCM → GUNZIP → JSON. Возвращает снимок. */
    fun import(data: ByteArray, passphrase: String): Snapshot {
        // Errors from a wrong password, a bad header, broken GZIP or malformed JSON are thrown to
        // the caller and are not caught here.
        val json = ungzip(decrypt(data, passphrase)).toString(Charsets.UTF_8)
        return fromJson(json)
    }

    // ---- JSON ↔ Snapshot ----------------------------------------------

    fun toJson(s: Snapshot): String = JSONObject().apply {
        put("profiles", JSONArray().apply {
            s.profiles.forEach { p ->
                put(JSONObject().apply { put("id", p.id); put("name", p.name); put("text", p.text) })
            }
        })
        // The keys are left out when the profile is null; fromJson reads a missing key back as
        // null.
        s.l2tp?.let { put("l2tp", l2tpToJson(it)) }
        s.sstp?.let { put("sstp", l2tpToJson(it)) }
        put("split", JSONObject().apply {
            put("enabled", s.split.enabled)
            put("domains", JSONArray(s.split.domains))
            put("dns", JSONArray(s.split.dnsServers))
            // The enum is stored by name; fromJson maps a missing or unknown name to OFF.
            put("appMode", s.split.appMode.name)
            put("apps", JSONArray(s.split.apps))
        })
        put("trustedCerts", JSONObject().apply {
            // Each host becomes a key holding its fingerprints as an array, in the set's iteration
            // order.
            s.trustedCerts.forEach { (host, fps) -> put(host, JSONArray(fps.toList())) }
        })
        put("sstpInsecure", s.sstpInsecure)
        put("serverGroups", JSONArray().apply {
            s.serverGroups.forEach { g ->
                put(JSONObject().apply {
                    put("title", g.title); put("hosts", JSONArray(g.hosts))
                })
            }
        })
        put("speedEndpoints", JSONArray().apply {
            s.speedEndpoints.forEach { e ->
                put(JSONObject().apply {
                    put("id", e.id); put("name", e.name); put("host", e.host)
                    put("downloadUrl", e.downloadUrl); put("downloadBytes", e.downloadBytes)
                    // A null uploadUrl is written as an empty string; fromJson turns any blank
                    // value back into null.
                    put("uploadUrl", e.uploadUrl ?: "")
                    put("note", e.note)
                })
            }
        })
        // Stored by enum name; fromJson falls back to L2TP when the name is missing or unknown.
        put("selectedProtocol", s.selectedProtocol.name)
    }.toString()

    /**
     * Whole sections may be missing and then get empty or default values, but inside a profile,
     * group or endpoint entry the getString and getJSONArray fields are required and throw
     * JSONException if absent.
     */
    fun fromJson(json: String): Snapshot {
        val root = JSONObject(json)
        val profiles = mutableListOf<WireGuardProfile>()
        val pa = root.optJSONArray("profiles")
        if (pa != null) for (i in 0 until pa.length()) {
            val o = pa.getJSONObject(i)
            profiles += WireGuardProfile(o.getString("id"), o.getString("name"), o.getString("text"))
        }
        // A missing split object becomes an empty one, so the lookups below give enabled=false and
        // empty lists.
        val splitObj = root.optJSONObject("split") ?: JSONObject()
        val domains = splitObj.optJSONArray("domains") ?: JSONArray()
        val dns = splitObj.optJSONArray("dns") ?: JSONArray()
        val apps = splitObj.optJSONArray("apps") ?: JSONArray()
        val certs = mutableMapOf<String, Set<String>>()
        root.optJSONObject("trustedCerts")?.let { o ->
            o.keys().asSequence().forEach { host ->
                val arr = o.getJSONArray(host)
                // The fingerprint list becomes a set, so duplicate fingerprints collapse.
                certs[host] = (0 until arr.length()).map { arr.getString(it) }.toSet()
            }
        }
        val groups = mutableListOf<ServerGroup>()
        root.optJSONArray("serverGroups")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // Each group must have a hosts array; if it is missing, getJSONArray throws and
                // the whole import fails.
                val hosts = o.getJSONArray("hosts")
                groups += ServerGroup(o.getString("title"),
                    (0 until hosts.length()).map { hosts.getString(it) })
            }
        }
        val eps = mutableListOf<SpeedEndpoint>()
        root.optJSONArray("speedEndpoints")?.let { arr ->
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // If downloadBytes is missing, the fixed default is used; a missing note becomes
                // an empty string.
                eps += SpeedEndpoint(
                    id = o.getString("id"), name = o.getString("name"), host = o.getString("host"),
                    downloadUrl = o.getString("downloadUrl"),
                    downloadBytes = o.optLong("downloadBytes", 5_242_880L),
                    uploadUrl = o.optString("uploadUrl").ifBlank { null },
                    note = o.optString("note")
                )
            }
        }
        // If the l2tp or sstp key is absent, that field is null, and apply then clears that
        // profile.
        return Snapshot(
            profiles = profiles,
            l2tp = root.optJSONObject("l2tp")?.let { l2tpFromJson(it) },
            sstp = root.optJSONObject("sstp")?.let { l2tpFromJson(it) },
            split = SplitTunnelSettings(
                enabled = splitObj.optBoolean("enabled"),
                domains = (0 until domains.length()).map { domains.getString(it) },
                dnsServers = (0 until dns.length()).map { dns.getString(it) },
                appMode = runCatching { AppSplitMode.valueOf(splitObj.optString("appMode", "OFF")) }.getOrDefault(AppSplitMode.OFF),
                apps = (0 until apps.length()).map { apps.getString(it) }
            ),
            trustedCerts = certs,
            sstpInsecure = root.optBoolean("sstpInsecure"),
            serverGroups = groups,
            speedEndpoints = eps,
            selectedProtocol = runCatching { SelectedProtocol.valueOf(root.optString("selectedProtocol")) }
                .getOrDefault(SelectedProtocol.L2TP)
        )
    }

    /**
     * manualSa is written only when it is set, so l2tpFromJson sees a missing key as null.
     */
    private fun l2tpToJson(p: L2tpProfile): JSONObject = JSONObject().apply {
        put("server", p.server); put("username", p.username); put("password", p.password)
        put("psk", p.psk); put("useIpsec", p.useIpsec); put("protocol", p.protocol.name)
        p.manualSa?.let { m -> put("manualSa", JSONObject().apply {
            put("clientSpi", m.clientSpi); put("serverSpi", m.serverSpi)
            put("encKey", m.encKey); put("authKey", m.authKey)
        }) }
    }

    /**
     * Missing strings become empty, useIpsec defaults to true and an unknown protocol name falls
     * back to L2TP.
     */
    private fun l2tpFromJson(o: JSONObject): L2tpProfile {
        val m = o.optJSONObject("manualSa")
        return L2tpProfile(
            server = o.optString("server"), username = o.optString("username"),
            password = o.optString("password"), psk = o.optString("psk"),
            useIpsec = o.optBoolean("useIpsec", true),
            protocol = runCatching { VpnProtocol.valueOf(o.optString("protocol", "L2TP")) }
                .getOrDefault(VpnProtocol.L2TP),
            manualSa = m?.let {
                ManualSa(it.optString("clientSpi"), it.optString("serverSpi"),
                    it.optString("encKey"), it.optString("authKey"))
            }
        )
    }

    // ---- GZIP -----------------------------------------------------------

    private fun gzip(data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        // use closes the GZIP stream, which writes the trailer into bos; only after that does
        // toByteArray hold complete data.
        GZIPOutputStream(bos).use { it.write(data) }
        return bos.toByteArray()
    }

    private fun ungzip(data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        // copyTo reads to the end of the stream; truncated or non-GZIP input makes the stream
        // throw an IOException.
        GZIPInputStream(data.inputStream()).use { it.copyTo(bos) }
        return bos.toByteArray()
    }

    // ---- AES-GCM + PBKDF2 -----------------------------------------------

    private fun deriveKey(passphrase: String, salt: ByteArray): SecretKeySpec {
        // 120,000 PBKDF2 iterations give 256 bits of output, which is an AES-256 key. The same
        // passphrase and salt always give the same key, so the salt is stored in the header for
        // decrypt.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, 120_000, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(key, "AES")
    }

    fun encrypt(plaintext: ByteArray, passphrase: String): ByteArray {
        // The salt and IV are random for each call, so no IV is reused under the same key.
        val rng = SecureRandom()
        val salt = ByteArray(SALT_SIZE).also(rng::nextBytes)
        val iv = ByteArray(IV_SIZE).also(rng::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(128, iv))
        // With a 128-bit tag length, doFinal appends a 16-byte authentication tag to the
        // ciphertext.
        val ct = cipher.doFinal(plaintext)
        // Example: 100 bytes of GZIP data give 116 bytes of ciphertext, so out is 33 + 116 = 149
        // bytes.
        val out = ByteArray(HEADER_SIZE + ct.size)
        MAGIC.toByteArray(Charsets.US_ASCII).copyInto(out, 0)
        out[4] = VERSION.toByte()
        salt.copyInto(out, 5)
        iv.copyInto(out, 5 + SALT_SIZE)
        ct.copyInto(out, HEADER_SIZE)
        return out
    }

    fun decrypt(data: ByteArray, passphrase: String): ByteArray {
        // The file must have at least one byte after the 33-byte header; otherwise
        // IllegalArgumentException is thrown before any key is derived.
        require(data.size > HEADER_SIZE) { "Файл повреждён или пуст" }
        val magic = String(data, 0, 4, Charsets.US_ASCII)
        require(magic == MAGIC) { "Не похоже на резервную копию RPmobile" }
        require(data[4].toInt() == VERSION) { "Неподдерживаемая версия резервной копии" }
        val salt = data.copyOfRange(5, 5 + SALT_SIZE)
        // The slices follow the layout written by encrypt: salt at offsets 5..20, IV at 21..32,
        // and the rest is ciphertext plus tag.
        val iv = data.copyOfRange(5 + SALT_SIZE, HEADER_SIZE)
        val ct = data.copyOfRange(HEADER_SIZE, data.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The key is derived again from the stored salt, and the tag length must match the 128
        // bits used in encrypt for the tag check to pass.
        cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase, salt), GCMParameterSpec(128, iv))
        return cipher.doFinal(ct) // бросает при неверном пароле/повреждении
    }
}
