/*
 * Keeps the app's VPN profiles, account data, share-gateway settings, server and speed-test lists,
 * split-tunnel settings and pinned certificate fingerprints in one encrypted SharedPreferences
 * file, each under a fixed key. Most structured values are written as JSON strings and parsed back
 * with org.json. Load methods fall back to an empty, null or default value when a key is missing
 * or its JSON is corrupt, so callers never see a parse error. Writes use apply(), which updates
 * the in-memory map at once and writes to disk in the background. The constructor opens the store
 * first and then runs a one-time move of SSTP data out of the L2TP key.
 */
package ru.valrorix.rpmobile.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import java.security.SecureRandom

import org.json.JSONArray
import org.json.JSONObject

import ru.valrorix.rpmobile.vpn.ShareTarget
import ru.valrorix.rpmobile.vpn.Socks5Server
import ru.valrorix.rpmobile.vpn.SpeedEndpoint
import ru.valrorix.rpmobile.vpn.TrustedShareGateway
import ru.valrorix.rpmobile.vpn.defaultSpeedEndpoints
import ru.valrorix.rpmobile.vpn.findTrustedGateway

/**
 * Every public method reads or writes through the single prefs instance, and there is no locking.
 * A method that reads, changes and writes back a value, such as saveTrustedCert or
 * saveTrustedShareGateway, can lose an update if two threads call it at the same time.
 */
class SecretStore(context: Context) {
    private val prefs: SharedPreferences = openEncrypted(context)

    // If the encrypted store can't be opened, wipe it once and retry;
    // when the retry fails too, the original error is rethrown.
    private fun openEncrypted(context: Context): SharedPreferences {
        // Each onSuccess and onFailure branch uses return to leave openEncrypted itself, which
        // works because fold is inline. Deleting the file loses every key kept in this class, not
        // just the one that failed.
        runCatching { createEncrypted(context) }.fold(
            onSuccess = { return it },
            onFailure = { error ->
                context.deleteSharedPreferences(PREFS_NAME)
                return runCatching { createEncrypted(context) }.getOrElse { throw error }
            },
        )
    }

    private fun createEncrypted(context: Context): SharedPreferences {
        // The master key for the file is built from the context with the AES256_GCM scheme.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Key names use AES256_SIV, which is deterministic, so the same key name always encrypts
        // to the same stored name and can be looked up. Values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun loadProfiles(): List<WireGuardProfile> {
        // A missing key gives an empty list without trying to parse anything.
        val raw = prefs.getString(KEY_PROFILES, null) ?: return emptyList()
        // The whole list is parsed in one runCatching. If any entry lacks id, name or text,
        // getString throws and the result is an empty list, not a partial one.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                WireGuardProfile(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    text = item.getString("text"),
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * The list replaces the stored array as a whole, so passing an empty list clears every
     * WireGuard profile.
     */
    fun saveProfiles(profiles: List<WireGuardProfile>) {
        val array = JSONArray()
        profiles.forEach { profile ->
            array.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("text", profile.text)
            )
        }
        prefs.edit().putString(KEY_PROFILES, array.toString()).apply()
    }

    fun loadL2tp(): L2tpProfile? {
        return loadProfile(KEY_L2TP, VpnProtocol.L2TP)
    }

    fun saveL2tp(profile: L2tpProfile) {
        // The protocol field is forced to L2TP before saving, so whatever protocol the caller set,
        // this key only ever holds L2TP records.
        saveProfile(KEY_L2TP, profile.copy(protocol = VpnProtocol.L2TP))
    }

    fun loadSstp(): L2tpProfile? {
        return loadProfile(KEY_SSTP, VpnProtocol.SSTP)
    }

    fun saveSstp(profile: L2tpProfile) {
        saveProfile(KEY_SSTP, profile.copy(protocol = VpnProtocol.SSTP))
    }

    /**
     * Unparsable JSON gives null, the same as a missing key. The stored protocol field is then
     * replaced with expectedProtocol, so the key that was read decides the protocol.
     */
    private fun loadProfile(key: String, expectedProtocol: VpnProtocol): L2tpProfile? {
        val raw = prefs.getString(key, null) ?: return null
        val parsed = runCatching { parseProfile(raw) }.getOrNull() ?: return null
        return parsed.copy(protocol = expectedProtocol)
    }

    /**
     * optString gives an empty string for any missing text field. useIpsec defaults to true. A
     * missing or unknown protocol name falls back to L2TP, because valueOf throws and getOrDefault
     * catches it.
     */
    private fun parseProfile(raw: String): L2tpProfile {
        val item = JSONObject(raw)
        val manualSaJson = item.optJSONObject("manualSa")
        return L2tpProfile(
            server = item.optString("server"),
            username = item.optString("username"),
            password = item.optString("password"),
            psk = item.optString("psk"),
            useIpsec = item.optBoolean("useIpsec", true),
            manualSa = manualSaJson?.let {
                // Any of the four manual SA fields that is missing is read as an empty string.
                // manualSa stays null only when the whole object is absent.
                ManualSa(
                    clientSpi = it.optString("clientSpi"),
                    serverSpi = it.optString("serverSpi"),
                    encKey = it.optString("encKey"),
                    authKey = it.optString("authKey"),
                )
            },
            protocol = runCatching {
                VpnProtocol.valueOf(item.optString("protocol", VpnProtocol.L2TP.name))
            }.getOrDefault(VpnProtocol.L2TP),
        )
    }

    private fun saveProfile(key: String, profile: L2tpProfile) {
        val json = JSONObject()
            .put("server", profile.server)
            .put("username", profile.username)
            .put("password", profile.password)
            .put("psk", profile.psk)
            .put("useIpsec", profile.useIpsec)
            .put("protocol", profile.protocol.name)

        // The manualSa object is written only when it is present, which matches parseProfile
        // reading a missing object back as null.
        profile.manualSa?.let { sa ->
            json.put(
                "manualSa",
                JSONObject()
                    .put("clientSpi", sa.clientSpi)
                    .put("serverSpi", sa.serverSpi)
                    .put("encKey", sa.encKey)
                    .put("authKey", sa.authKey)
            )
        }

        prefs.edit().putString(key, json.toString()).apply()
    }

    /**
     * Only an L2TP-key record whose protocol field says SSTP is moved. It is written to the SSTP
     * key, replacing whatever was there, and then the L2TP key is removed. A record that fails to
     * parse is left in place.
     */
    private fun migrateLegacyProfile() {
        val raw = prefs.getString(KEY_L2TP, null) ?: return
        val parsed = runCatching { parseProfile(raw) }.getOrNull() ?: return
        if (parsed.protocol == VpnProtocol.SSTP) {
            saveProfile(KEY_SSTP, parsed.copy(protocol = VpnProtocol.SSTP))
            prefs.edit().remove(KEY_L2TP).apply()
        }
    }

    /**
     * The stored JSON object maps each host to an array of fingerprints. The array becomes a Set,
     * so repeated fingerprints collapse into one. Corrupt JSON gives an empty map.
     */
    fun loadTrustedCerts(): Map<String, Set<String>> {
        val raw = prefs.getString(KEY_TRUSTED_CERTS, null) ?: return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            json.keys().asSequence().associateWith { hostname ->
                val arr = json.getJSONArray(hostname)
                List(arr.length()) { i -> arr.getString(i) }.toSet()
            }
        }.getOrDefault(emptyMap())
    }

    /**
     * This reads the whole map, changes one entry and writes the whole map back. The host is
     * trimmed and lowercased, and the fingerprint is lowercased. For example, " VPN.Host " with
     * "AB12" is stored as "vpn.host" → {"ab12"}, added to any fingerprints already pinned for that
     * host.
     */
    fun saveTrustedCert(host: String, sha256: String) {
        val current = loadTrustedCerts().toMutableMap()
        val key = host.trim().lowercase()
        current[key] = (current[key] ?: emptySet()) + sha256.lowercase()
        // serialise
        val json = JSONObject()
        for ((h, fps) in current) {
            val arr = JSONArray()
            for (fp in fps) arr.put(fp)
            json.put(h, arr)
        }
        prefs.edit().putString(KEY_TRUSTED_CERTS, json.toString()).apply()
    }

    fun clearTrustedCerts() {
        prefs.edit().remove(KEY_TRUSTED_CERTS).apply()
    }

    /** Replace the whole pinned-certs map. */
    fun saveTrustedCerts(certs: Map<String, Set<String>>) {
        val json = JSONObject()
        for ((host, fps) in certs) {
            val arr = JSONArray()
            for (fp in fps) arr.put(fp)
            json.put(host, arr)
        }
        prefs.edit().putString(KEY_TRUSTED_CERTS, json.toString()).apply()
    }

    fun clearL2tp() {
        prefs.edit().remove(KEY_L2TP).apply()
    }

    fun clearSstp() {
        prefs.edit().remove(KEY_SSTP).apply()
    }

    // ── Account session ───────────────────────────────────────────────────────

    fun loadAccountSession(): String? = prefs.getString(KEY_ACCOUNT_SESSION, null)

    fun saveAccountSession(cookie: String) {
        prefs.edit().putString(KEY_ACCOUNT_SESSION, cookie).apply()
    }

    /**
     * Only the session value is removed; the cached account info and package are kept.
     */
    fun clearAccountSession() {
        prefs.edit().remove(KEY_ACCOUNT_SESSION).apply()
    }

    // ── Account info cache ────────────────────────────────────────────────────

    fun loadAccountInfo(): AccountInfo? {
        val raw = prefs.getString(KEY_ACCOUNT_INFO, null) ?: return null
        return AccountInfo.fromJson(raw)
    }

    /**
     * The JSON format is whatever AccountInfo.toJson and fromJson use; this method only stores the
     * string.
     */
    fun saveAccountInfo(info: AccountInfo) {
        prefs.edit().putString(KEY_ACCOUNT_INFO, info.toJson()).apply()
    }

    fun clearAccountInfo() {
        // The account package is removed here along with the account info, so a later
        // loadAccountPackage returns null.
        prefs.edit()
            .remove(KEY_ACCOUNT_INFO)
            .remove(KEY_ACCOUNT_PACKAGE)
            .apply()
    }

    // ── Share password ────────────────────────────────────────────────────────

    fun loadSharePassword(): String? = prefs.getString(KEY_SHARE_PASSWORD, null)

    fun saveSharePassword(password: String) {
        prefs.edit().putString(KEY_SHARE_PASSWORD, password).apply()
    }

    /**
     * Returns the stored share password, generating a fresh 12-char one on first
     * use. Stored encrypted alongside the rest of the secrets.
     */
    fun ensureSharePassword(): String {
        // A stored value that is blank counts as missing and is replaced.
        val existing = loadSharePassword()
        if (!existing.isNullOrBlank()) return existing
        // 12 characters, each drawn from a 32-character alphabet, give 32^12 = 2^60 possible
        // passwords. The new value is saved before it is returned, so later calls return the same
        // password.
        val generated = buildString {
            val chars = "abcdefghijkmnpqrstuvwxyz23456789" // no 0/o/1/l confusion
            val rng = SecureRandom()
            repeat(12) { append(chars[rng.nextInt(chars.length)]) }
        }
        saveSharePassword(generated)
        return generated
    }

    /** This device's stable gateway id. Generated once. */
    fun loadShareGatewayId(): String? =
        prefs.getString(KEY_SHARE_GATEWAY_ID, null)?.takeIf { it.isNotBlank() }

    fun saveShareGatewayId(id: String) {
        // The id is trimmed before saving. loadShareGatewayId treats a blank stored id as absent.
        prefs.edit().putString(KEY_SHARE_GATEWAY_ID, id.trim()).apply()
    }

    fun ensureShareGatewayId(): String {
        loadShareGatewayId()?.let { return it }
        // Each of the 8 random bytes is formatted as two lowercase hex digits. A negative byte
        // such as -1 becomes "ff", so the id is always exactly 16 characters long.
        val bytes = ByteArray(8)
        SecureRandom().nextBytes(bytes) // 16 hex chars
        val id = bytes.joinToString("") { "%02x".format(it) }
        saveShareGatewayId(id)
        return id
    }

    // ── Trusted gateways ──────────────────────────────────────────────────────

    fun loadTrustedShareGateways(): List<TrustedShareGateway> {
        val raw = prefs.getString(KEY_TRUSTED_GATEWAYS, null) ?: return emptyList()
        // Bad entries are skipped one by one rather than failing the whole list. Only an array
        // that cannot be parsed at all gives an empty list.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val item = array.optJSONObject(index) ?: return@mapNotNull null
                val host = item.optString("host").trim()
                val port = item.optInt("port", 0)
                val password = item.optString("password")
                // An entry is kept only if it has a non-blank host, a port from 1 to 65535 and a
                // non-blank password. A missing port reads as 0 and is dropped.
                if (host.isBlank() || port !in 1..65535 || password.isBlank()) return@mapNotNull null
                TrustedShareGateway(
                    id = item.optString("id").trim(),
                    host = host,
                    port = port,
                    password = password,
                )
            }
        }.getOrDefault(emptyList())
    }

    fun saveTrustedShareGateway(gateway: TrustedShareGateway) {
        // An invalid gateway returns without saving, using the same checks as loading, so nothing
        // is written.
        val clean = gateway.copy(id = gateway.id.trim(), host = gateway.host.trim())
        if (clean.host.isBlank() || clean.port !in 1..65535 || clean.password.isBlank()) return
        // An older entry is replaced if it has the same non-blank id, or the same host (ignoring
        // case) and port. A blank id matches only by host and port.
        val rest = loadTrustedShareGateways().filterNot { saved ->
            (clean.id.isNotBlank() && saved.id == clean.id) ||
                (saved.host.equals(clean.host, ignoreCase = true) && saved.port == clean.port)
        }
        // The newest entry goes first and the list is cut to 20, so the entry at the end is
        // dropped. For example, with 20 saved gateways, a new distinct one pushes out the 20th.
        saveTrustedShareGateways((listOf(clean) + rest).take(MAX_TRUSTED_GATEWAYS))
    }

    fun removeTrustedShareGateway(host: String, port: Int) {
        val cleanHost = host.trim()
        // Matching uses the trimmed host, ignoring case, together with the exact port. Ids are not
        // checked.
        saveTrustedShareGateways(loadTrustedShareGateways().filterNot { saved ->
            saved.host.equals(cleanHost, ignoreCase = true) && saved.port == port
        })
    }

    /**
     * Matching a target to a gateway is done by findTrustedGateway over the freshly loaded list.
     */
    fun findTrustedShareGateway(target: ShareTarget): TrustedShareGateway? =
        findTrustedGateway(loadTrustedShareGateways(), target)

    private fun saveTrustedShareGateways(gateways: List<TrustedShareGateway>) {
        val array = JSONArray()
        gateways.forEach { gateway ->
            array.put(
                JSONObject()
                    .put("id", gateway.id)
                    .put("host", gateway.host)
                    .put("port", gateway.port)
                    .put("password", gateway.password)
            )
        }
        prefs.edit().putString(KEY_TRUSTED_GATEWAYS, array.toString()).apply()
    }

    // ── Saved share-client target (host:port + password) ──────────────────────

    fun loadShareClientHost(): String? =
        prefs.getString(KEY_SHARE_CLIENT_HOST, null)?.takeIf { it.isNotBlank() }

    /**
     * When nothing is stored, the port defaults to Socks5Server.DEFAULT_PORT.
     */
    fun loadShareClientPort(): Int = prefs.getInt(KEY_SHARE_CLIENT_PORT, Socks5Server.DEFAULT_PORT)

    fun saveShareClient(host: String, port: Int) {
        // Host and port are saved in one edit, so they are always updated together. The host is
        // trimmed, but the port is stored without a range check.
        prefs.edit()
            .putString(KEY_SHARE_CLIENT_HOST, host.trim())
            .putInt(KEY_SHARE_CLIENT_PORT, port)
            .apply()
    }

    fun loadShareClientPassword(): String? =
        prefs.getString(KEY_SHARE_CLIENT_PASSWORD, null)?.takeIf { it.isNotBlank() }

    /**
     * This flag is only a stored value. Nothing in this class changes it except
     * setShareClientRunning.
     */
    fun isShareClientRunning(): Boolean = prefs.getBoolean(KEY_SHARE_CLIENT_RUNNING, false)

    fun setShareClientRunning(running: Boolean) {
        prefs.edit().putBoolean(KEY_SHARE_CLIENT_RUNNING, running).apply()
    }

    fun saveShareClientPassword(password: String) {
        prefs.edit().putString(KEY_SHARE_CLIENT_PASSWORD, password).apply()
    }

    fun loadAccountPackage(): String? = prefs.getString(KEY_ACCOUNT_PACKAGE, null)

    fun saveAccountPackage(orderNumber: String?) {
        // A null or blank order number removes the key instead of storing an empty value.
        if (orderNumber.isNullOrBlank()) {
            prefs.edit().remove(KEY_ACCOUNT_PACKAGE).apply()
        } else {
            prefs.edit().putString(KEY_ACCOUNT_PACKAGE, orderNumber).apply()
        }
    }

    // ── Server directory ──────────────────────────────────────────────────────

    fun loadServerGroups(): List<ServerGroup> {
        // Defaults are used when nothing is stored. In every case the result goes through
        // ServerDirectory.ensurePinned before it is returned.
        val raw = prefs.getString(KEY_SERVER_GROUPS, null)
            ?: return ServerDirectory.ensurePinned(defaultServerGroups)
        // Any group that is missing its title or hosts array makes the whole stored list fall back
        // to defaultServerGroups.
        val groups = runCatching {
            val array = JSONArray(raw)
            List(array.length()) { i ->
                val obj = array.getJSONObject(i)
                val hostsArr = obj.getJSONArray("hosts")
                ServerGroup(
                    title = obj.getString("title"),
                    hosts = List(hostsArr.length()) { j -> hostsArr.getString(j) },
                )
            }
        }.getOrDefault(defaultServerGroups)
        return ServerDirectory.ensurePinned(groups)
    }

    fun saveServerGroups(groups: List<ServerGroup>) {
        val array = JSONArray()
        groups.forEach { group ->
            val hostsArr = JSONArray().also { arr -> group.hosts.forEach { arr.put(it) } }
            array.put(JSONObject().put("title", group.title).put("hosts", hostsArr))
        }
        prefs.edit().putString(KEY_SERVER_GROUPS, array.toString()).apply()
    }

    // ── VPN speedtest endpoints ───────────────────────────────────────────────

    fun loadSpeedEndpoints(): List<SpeedEndpoint> {
        // A missing key or corrupt JSON gives defaultSpeedEndpoints. An entry without id, name,
        // host or downloadUrl makes the whole list fall back as well.
        val raw = prefs.getString(KEY_SPEED_ENDPOINTS, null) ?: return defaultSpeedEndpoints
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { i ->
                val obj = array.getJSONObject(i)
                // A blank uploadUrl becomes null. saveSpeedEndpoints writes null as "", so null
                // survives a save and a load unchanged.
                val uploadUrl = obj.optString("uploadUrl").ifBlank { null }
                // downloadBytes defaults to 5_242_880, which is 5 × 1024 × 1024 bytes.
                SpeedEndpoint(
                    id = obj.getString("id"),
                    name = obj.getString("name"),
                    host = obj.getString("host"),
                    downloadUrl = obj.getString("downloadUrl"),
                    downloadBytes = obj.optLong("downloadBytes", 5_242_880L),
                    uploadUrl = uploadUrl,
                    note = obj.optString("note"),
                )
            }
        }.getOrDefault(defaultSpeedEndpoints)
    }

    fun saveSpeedEndpoints(endpoints: List<SpeedEndpoint>) {
        val array = JSONArray()
        endpoints.forEach { ep ->
            array.put(
                JSONObject()
                    .put("id", ep.id)
                    .put("name", ep.name)
                    .put("host", ep.host)
                    .put("downloadUrl", ep.downloadUrl)
                    .put("downloadBytes", ep.downloadBytes)
                    .put("uploadUrl", ep.uploadUrl ?: "")
                    .put("note", ep.note)
            )
        }
        prefs.edit().putString(KEY_SPEED_ENDPOINTS, array.toString()).apply()
    }

    // ── SSTP insecure mode ────────────────────────────────────────────────────

    fun isSstpInsecure(): Boolean = prefs.getBoolean(KEY_SSTP_INSECURE, false)

    fun setSstpInsecure(value: Boolean) {
        prefs.edit().putBoolean(KEY_SSTP_INSECURE, value).apply()
    }

    // ── Favorites ─────────────────────────────────────────────────────────────

    fun loadFavorites(): Set<String> =
        prefs.getStringSet(KEY_FAVORITES, emptySet())?.toSet() ?: emptySet()

    fun saveFavorites(hosts: Set<String>) {
        prefs.edit().putStringSet(KEY_FAVORITES, hosts).apply()
    }

    // ── Last selected protocol ────────────────────────────────────────────────

    fun loadSelectedProtocol(): SelectedProtocol =
        prefs.getString(KEY_SELECTED_PROTOCOL, null)?.let {
            // A name that is missing or no longer matches a SelectedProtocol constant falls back
            // to L2TP.
            runCatching { SelectedProtocol.valueOf(it) }.getOrNull()
        } ?: SelectedProtocol.L2TP

    fun saveSelectedProtocol(value: SelectedProtocol) {
        prefs.edit().putString(KEY_SELECTED_PROTOCOL, value.name).apply()
    }

    // ── Last selected WireGuard profile ───────────────────────────────────────

    fun loadLastWireGuardProfileId(): String? =
        prefs.getString(KEY_LAST_WG_PROFILE, null)

    fun saveLastWireGuardProfileId(id: String?) {
        // Passing null removes the key, so a later load returns null instead of an empty string.
        if (id == null) {
            prefs.edit().remove(KEY_LAST_WG_PROFILE).apply()
        } else {
            prefs.edit().putString(KEY_LAST_WG_PROFILE, id).apply()
        }
    }

    // ── SplitTunnel ───────────────────────────────────────────────────────────

    fun loadSplitTunnel(): SplitTunnelSettings {
        // A missing domains, dns or apps array reads as an empty list, enabled defaults to false,
        // and an unknown appMode falls back to OFF. Corrupt JSON gives the default
        // SplitTunnelSettings().
        val raw = prefs.getString(KEY_SPLIT, null) ?: return SplitTunnelSettings()
        return runCatching {
            val json = JSONObject(raw)
            val domainsArr = json.optJSONArray("domains") ?: JSONArray()
            val dnsArr = json.optJSONArray("dns") ?: JSONArray()
            val appsArr = json.optJSONArray("apps") ?: JSONArray()
            SplitTunnelSettings(
                enabled = json.optBoolean("enabled"),
                domains = List(domainsArr.length()) { domainsArr.getString(it) },
                dnsServers = List(dnsArr.length()) { dnsArr.getString(it) },
                appMode = runCatching {
                    AppSplitMode.valueOf(json.optString("appMode", AppSplitMode.OFF.name))
                }.getOrDefault(AppSplitMode.OFF),
                apps = List(appsArr.length()) { appsArr.getString(it) },
            )
        }.getOrDefault(SplitTunnelSettings())
    }

    /**
     * The field names written here must match the ones loadSplitTunnel reads, including the "dns"
     * key used for dnsServers.
     */
    fun saveSplitTunnel(settings: SplitTunnelSettings) {
        val domainsArr = JSONArray().also { arr -> settings.domains.forEach { arr.put(it) } }
        val dnsArr = JSONArray().also { arr -> settings.dnsServers.forEach { arr.put(it) } }
        val appsArr = JSONArray().also { arr -> settings.apps.forEach { arr.put(it) } }
        val json = JSONObject()
            .put("enabled", settings.enabled)
            .put("domains", domainsArr)
            .put("dns", dnsArr)
            .put("appMode", settings.appMode.name)
            .put("apps", appsArr)
        prefs.edit().putString(KEY_SPLIT, json.toString()).apply()
    }

    /**
     * These strings are the names the data is stored under. Renaming one leaves the data saved
     * under the old name unreadable. MAX_TRUSTED_GATEWAYS caps the list kept by
     * saveTrustedShareGateway.
     */
    private companion object {
        const val PREFS_NAME = "vpn_secrets"
        const val KEY_PROFILES = "wireguard_profiles"
        const val KEY_L2TP = "l2tp_profile"
        const val KEY_SSTP = "sstp_profile"
        const val KEY_ACCOUNT_SESSION = "account_session"
        const val KEY_ACCOUNT_INFO = "account_info"
        const val KEY_ACCOUNT_PACKAGE = "account_package"
        const val KEY_SHARE_PASSWORD = "share_password"
        const val KEY_SHARE_CLIENT_HOST = "share_client_host"
        const val KEY_SHARE_CLIENT_PORT = "share_client_port"
        const val KEY_SHARE_CLIENT_PASSWORD = "share_client_password"
        const val KEY_SHARE_CLIENT_RUNNING = "share_client_running"
        const val KEY_SHARE_GATEWAY_ID = "share_gateway_id"
        const val KEY_TRUSTED_GATEWAYS = "share_trusted_gateways"
        const val MAX_TRUSTED_GATEWAYS = 20
        const val KEY_SERVER_GROUPS = "server_groups"
        const val KEY_FAVORITES = "favorite_servers"
        const val KEY_SELECTED_PROTOCOL = "selected_protocol"
        const val KEY_LAST_WG_PROFILE = "last_wg_profile"
        const val KEY_SPLIT = "split_tunnel"
        const val KEY_SPEED_ENDPOINTS = "speed_endpoints"
        const val KEY_SSTP_INSECURE = "sstp_insecure"
        const val KEY_TRUSTED_CERTS = "trusted_certs"
    }

    /**
     * Initializers and init blocks run in the order they are written, so prefs is already open
     * here. The migration finishes before any load method can be called.
     */
    init {
        migrateLegacyProfile()
    }
}
