/*
 * Holds the VPN app's screen state as Compose state and passes user actions on to storage and the
 * tunnel backends. Persisted values are read from SecretStore when the model is built, changes are
 * written back through it, and refreshFromStore reloads them after a backup import. Connecting
 * goes through activate for WireGuard or launchL2tp for L2TP/SSTP. Each of these first stops the
 * other kind of tunnel, then, when the split tunnel is on, resolves the saved domains into routes
 * before handing off. Tunnel state and L2TP status and log arrive through collectors started in
 * init. The server probe, server list sync, app list load, speed test and account refresh run as
 * viewModelScope jobs, each guarded by its own running flag so that a second call during a run is
 * ignored.
 */
package ru.valrorix.rpmobile.ui

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.webkit.CookieManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.valrorix.rpmobile.data.AccountPackage
import ru.valrorix.rpmobile.data.AppSplitMode
import ru.valrorix.rpmobile.data.InstalledApp
import ru.valrorix.rpmobile.data.L2tpProfile
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.data.SelectedProtocol
import ru.valrorix.rpmobile.data.ServerDirectory
import ru.valrorix.rpmobile.data.ServerGroup
import ru.valrorix.rpmobile.data.ServerStatus
import ru.valrorix.rpmobile.data.SettingsBackup
import ru.valrorix.rpmobile.data.SplitTunnelSettings
import ru.valrorix.rpmobile.data.TunnelStats
import ru.valrorix.rpmobile.data.VpnProtocol
import ru.valrorix.rpmobile.data.WireGuardProfile
import ru.valrorix.rpmobile.data.normalizeServerHost
import ru.valrorix.rpmobile.data.sortedForDisplay
import ru.valrorix.rpmobile.data.vpnServers
import ru.valrorix.rpmobile.vpn.L2tpVpnService
import ru.valrorix.rpmobile.vpn.SpeedEndpoint
import ru.valrorix.rpmobile.vpn.SpeedTestResult
import ru.valrorix.rpmobile.vpn.SplitTunnel
import ru.valrorix.rpmobile.vpn.VpnForegroundService
import ru.valrorix.rpmobile.vpn.WireGuardManager
import ru.valrorix.rpmobile.vpn.customSpeedEndpoint
import ru.valrorix.rpmobile.vpn.l2tp.L2tpState
import ru.valrorix.rpmobile.vpn.l2tp.ManualSaConfig
import ru.valrorix.rpmobile.vpn.l2tp.ServerCertificate
import ru.valrorix.rpmobile.vpn.measureSpeed
import ru.valrorix.rpmobile.ui.loadInstalledApps as listInstalledApps

/**
 * Each mutableStateOf property below is read by Compose, so assigning it recomposes the screens
 * that show it. The properties with internal setters are also written by the collector and helper
 * code in this module.
 */
class VpnViewModel(application: Application) : AndroidViewModel(application) {
    internal val store = SecretStore(application)
    private val manager = WireGuardManager.get(application)
    /**
     * Held between setPending and activatePending. activatePending does nothing while this is
     * null, and the value is not cleared after use.
     */
    private var pendingProfile: WireGuardProfile? = null

    var profiles by mutableStateOf(store.loadProfiles())
        private set
    var l2tpProfile by mutableStateOf(store.loadL2tp())
        private set
    var sstpProfile by mutableStateOf(store.loadSstp())
        private set
    var selectedProtocol by mutableStateOf(store.loadSelectedProtocol())
        private set
    var lastWireGuardProfileId by mutableStateOf(store.loadLastWireGuardProfileId())
        private set
    /**
     * Starts as DOWN and is then kept in step with the manager's state by the collector launched
     * in init; activate and disconnect also set it directly on success.
     */
    var connectionState by mutableStateOf(Tunnel.State.DOWN); internal set
    /**
     * Id of the WireGuard profile whose connect succeeded, or null. deleteProfile compares against
     * it to decide whether to disconnect first.
     */
    var activeProfileId by mutableStateOf<String?>(null); internal set
    var error by mutableStateOf<String?>(null); private set
    var scannedText by mutableStateOf<String?>(null); private set
    var splitSettings by mutableStateOf(store.loadSplitTunnel()); private set
    var splitResolution by mutableStateOf<SplitTunnel.Resolution?>(null); private set
    var splitCheckRunning by mutableStateOf(false); private set
    var installedApps by mutableStateOf<List<InstalledApp>>(emptyList()); private set
    var appsLoading by mutableStateOf(false); private set
    var resolvingRoutes by mutableStateOf(false); private set
    /**
     * Number of split routes installed by the last successful WireGuard connect; it is 0 for a
     * full tunnel and after disconnect.
     */
    var activeRouteCount by mutableStateOf(0); internal set
    var tunnelStats by mutableStateOf<TunnelStats?>(null); private set
    var serverStatuses by mutableStateOf<Map<String, ServerStatus>>(emptyMap()); private set
    var serverAddresses by mutableStateOf<Map<String, String>>(emptyMap()); private set
    /**
     * Filled only with hosts that answered during checkServers, so autoSelectBestServer can never
     * pick an offline host.
     */
    var serverLatency by mutableStateOf<Map<String, Long>>(emptyMap()); private set
    var favoriteServers by mutableStateOf<Set<String>>(store.loadFavorites()); private set
    var checkingServers by mutableStateOf(false); private set
    /**
     * Seeded from the shared L2TP status at construction; the collector in init keeps it current
     * afterwards.
     */
    var l2tpStatus by mutableStateOf(L2tpState.status.value); internal set
    var l2tpLog by mutableStateOf<List<String>>(emptyList()); internal set
    var trustedCerts by mutableStateOf(store.loadTrustedCerts()); private set
    var sstpInsecure by mutableStateOf(store.isSstpInsecure()); private set
    var serverGroups by mutableStateOf(store.loadServerGroups()); private set
    var serverSyncRunning by mutableStateOf(false); private set
    var serverSyncMessage by mutableStateOf<String?>(null); private set
    /**
     * The endpoints are loaded once so that the list and the initial selection come from the same
     * read; the selection is null when the list is empty.
     */
    private val initialSpeedEndpoints = store.loadSpeedEndpoints()
    var speedEndpoints by mutableStateOf(initialSpeedEndpoints); private set
    var speedEndpoint by mutableStateOf(initialSpeedEndpoints.firstOrNull()); private set

    private var statsJob: Job? = null
    /** Screens showing the counters: leaving Home may dispose its poll after the next screen started it. */
    private var statsScreens = 0
    var speedTestRunning by mutableStateOf(false); internal set
    var speedTestStage by mutableStateOf<String?>(null); internal set
    var speedTestResult by mutableStateOf<SpeedTestResult?>(null); internal set
    var speedTestError by mutableStateOf<String?>(null); internal set
    var speedBypassVpn by mutableStateOf(false); private set
    /**
     * Kept so that cancelSpeedTest can cancel the running measurement coroutine.
     */
    private var speedTestJob: Job? = null

    // Used by runSpeedTestMeasurement (SpeedTestMeasurement.kt); the setters are internal so these
    // names stay free on the JVM.
    fun setSpeedTestStage(value: String?) { speedTestStage = value }
    fun setSpeedTestResult(value: SpeedTestResult?) { speedTestResult = value }
    fun setSpeedTestError(value: String?) { speedTestError = value }
    fun setSpeedTestRunning(value: Boolean) { speedTestRunning = value }

    /**
     * The three collectors mirror the WireGuard manager's tunnel state and the shared L2TP status
     * and log into this model's state. The server list sync then runs in silent mode, so a failed
     * fetch at startup leaves no message on screen.
     */
    init {
        viewModelScope.launch { manager.state.collect(ConnectionStateCollector(this@VpnViewModel)) }
        viewModelScope.launch { L2tpState.status.collect(L2tpStatusCollector(this@VpnViewModel)) }
        viewModelScope.launch { L2tpState.log.collect(L2tpLogCollector(this@VpnViewModel)) }
        refreshServerList(silent = true)
    }

    /** Polls live traffic counters every second while a tunnel is up. */
    fun startTunnelStats() {
        // The count is raised before the job check. Example: Home starts the poll (count 1, job
        // launched), the next screen starts it (count 2, returns), Home stops (count 1, keeps
        // polling), and the next screen stops (count 0, cancels).
        statsScreens++
        // A second call only counts its screen while polling runs; the last screen's
        // stopTunnelStats clears the job so polling can be started again.
        if (statsJob != null) return
        statsJob = viewModelScope.launch {
            while (true) {
                // A new value is written on every tick, so the counters drop to null once neither
                // tunnel is up.
                tunnelStats = try {
                    when {
                        // WireGuard is checked first, so the WireGuard counters are shown whenever
                        // that tunnel is UP, whatever the L2TP phase.
                        connectionState == Tunnel.State.UP -> manager.statistics()
                        // The L2TP/SSTP service keeps its own traffic counters.
                        l2tpStatus.phase == L2tpState.Phase.CONNECTED -> {
                            val snap = L2tpState.trafficSnapshot()
                            // The snapshot's counters are wrapped with the current wall-clock time
                            // as the sample time, in the order received, sent, last-receive time,
                            // now.
                            TunnelStats(snap.rxBytes, snap.txBytes, snap.lastRxMillis, System.currentTimeMillis())
                        }
                        else -> null
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling statsJob ends the loop; any other failure only
                    // blanks the counters for this tick.
                    throw e
                } catch (_: Exception) {
                    null
                }
                delay(1_000)
            }
        }
    }

    fun stopTunnelStats() {
        // Returns while other screens still hold the poll. With a count of 0, or once this call
        // brings it to 0, the job is cancelled and the counters are cleared, which lets a later
        // startTunnelStats launch a new job.
        if (statsScreens > 0 && --statsScreens > 0) return
        statsJob?.cancel()
        statsJob = null
        tunnelStats = null
    }

    /** VPN is up: either the WireGuard tunnel or the L2TP/SSTP service. */
    val vpnUp: Boolean get() = l2tpActive || connectionState == Tunnel.State.UP

    /** The profile toggles are locked while a connect is resolving its split-tunnel routes. */
    val controlsLocked: Boolean get() = resolvingRoutes

    /** Where the speed test will run: through the VPN, or directly outside it. */
    val speedRouteLabel: String
        get() = when {
            // The cases are checked in order. With no VPN up, the label always reads "direct",
            // whatever the bypass toggle says.
            !vpnUp -> "Напрямую: VPN не подключён"
            speedBypassVpn -> "Напрямую, без VPN"
            // When WireGuard is the active tunnel, the label shows the connected profile's name,
            // or the generic "WireGuard" if no profile id matches.
            !l2tpActive -> {
                val current = profiles.firstOrNull { it.id == activeProfileId }
                "Через VPN: ${current?.name ?: "WireGuard"}"
            }
            else -> "Через VPN: ${(l2tpProfile?.server ?: "").ifBlank { "L2TP/SSTP" }}"
        }

    /**
     * CONNECTING counts as active, so activate also stops an L2TP/SSTP session that is still being
     * set up, and vpnUp is already true during that phase.
     */
    val l2tpActive: Boolean get() =
        l2tpStatus.phase == L2tpState.Phase.CONNECTING || l2tpStatus.phase == L2tpState.Phase.CONNECTED

    var accountInfo by mutableStateOf(store.loadAccountInfo())
        internal set
    internal var selectedPackageKey by mutableStateOf(store.loadAccountPackage())
    /**
     * The account counts as linked whenever a non-blank session is stored. refreshAccount checks
     * the session again before it uses it.
     */
    var accountLinked by mutableStateOf(!store.loadAccountSession().isNullOrBlank())
        private set
    var accountLoading by mutableStateOf(false)
        internal set
    var accountError by mutableStateOf<String?>(null)
        internal set
    var accountNeedsLogin by mutableStateOf(false)
        internal set
    var accountNoPackages by mutableStateOf(false)
        internal set
    var backupQrResult by mutableStateOf<String?>(null)
        internal set
    fun setBackupQrResult(value: String?) { backupQrResult = value }

    /** The active tile in the dashboard: which protocol is selected and whether it has a target. */
    val dashboardTarget: DashboardTarget get() = when (selectedProtocol) {
        // A saved profile with a blank server is reported the same way as having no profile at
        // all, with ready set to false.
        SelectedProtocol.L2TP -> l2tpProfile?.takeIf { it.server.isNotBlank() }
            ?.let { DashboardTarget(it.server, true) }
            ?: DashboardTarget("не настроен", false)
        SelectedProtocol.SSTP -> sstpProfile?.takeIf { it.server.isNotBlank() }
            ?.let { DashboardTarget(it.server, true) }
            ?: DashboardTarget("не настроен", false)
        // WireGuard uses the last chosen profile, or the first profile in the list when that id is
        // gone, as activeWireGuardProfile resolves it.
        SelectedProtocol.WIREGUARD -> activeWireGuardProfile()
            ?.let { DashboardTarget(it.name, true) }
            ?: DashboardTarget("нет конфигураций", false)
    }

    fun toggleFavorite(host: String) {
        // Toggling a host flips its membership, and the whole set is saved each time.
        favoriteServers = if (host in favoriteServers) favoriteServers - host else favoriteServers + host
        store.saveFavorites(favoriteServers)
    }

    /** Re-points the selected L2TP/SSTP profile to another server. */
    fun selectServerForCurrentProtocol(host: String): String? {
        return when (selectedProtocol) {
            SelectedProtocol.L2TP -> {
                val profile = l2tpProfile ?: return "Сначала настройте профиль L2TP"
                // On failure the return value is the error text that saveL2tp has just stored in
                // error, so the caller gets the same message the screen shows.
                if (saveL2tp(profile.copy(server = host))) null else error
            }
            SelectedProtocol.SSTP -> {
                val profile = sstpProfile ?: return "Сначала настройте профиль SSTP"
                if (saveSstp(profile.copy(server = host))) null else error
            }
            SelectedProtocol.WIREGUARD -> "Для WireGuard сервер задаётся в конфигурации"
        }
    }

    /** A host picked in the server list, for the current protocol. Null on success, or a notice. */
    fun selectVpnServer(host: String): String? = selectServerForCurrentProtocol(host)

    /** «Auto Best»: selects the online host with the lowest latency measured by checkServers. */
    fun autoSelectBestServer(): String? {
        // The lowest latency wins. For example, {a=40, b=25} selects b. If checkServers has not
        // run, or no host answered, the map is empty and the notice is returned instead.
        val best = serverLatency.minByOrNull { it.value }?.key ?: return "Сначала проверьте серверы"
        return selectVpnServer(best)
    }

    /** Fetches the fresh grouped server list from the provider's site and updates the saved cache. */
    fun refreshServerList(silent: Boolean = false) {
        // Only one sync runs at a time; a call made during a sync is dropped and does not queue.
        if (serverSyncRunning) return
        serverSyncRunning = true
        if (!silent) serverSyncMessage = null
        viewModelScope.launch {
            // Any failure in the fetch becomes null here, so all errors end up on the same "could
            // not fetch" path.
            val fetched = runCatching {
                ServerDirectory.fetch(getApplication())
            }.getOrNull()
            // The running flag is cleared before the result is handled, so a new sync can start as
            // soon as this fetch returns.
            serverSyncRunning = false
            if (fetched == null) {
                if (!silent) serverSyncMessage = "Не удалось получить список с provider.example"
                return@launch
            }
            val merged = ServerDirectory.merge(serverGroups, fetched)
            // The merged list is assigned and saved only when it differs from the current groups,
            // which avoids a store write and a recomposition when nothing changed.
            if (merged != serverGroups) {
                serverGroups = merged
                store.saveServerGroups(merged)
            }
            // The count message is set even for a silent sync; it counts the hosts in the fetched
            // groups, not in the merged result.
            serverSyncMessage = "Список обновлён с сайта: ${fetched.sumOf { it.hosts.size }} серверов"
        }
    }

    /**
     * Returns true when the text parses as a WireGuard config and has been stored as a new
     * profile. On failure it returns false and leaves a message in error.
     */
    fun addProfile(text: String): Boolean {
        val cleaned = text.trim()
        if (cleaned.isEmpty()) { error = "Вставьте конфигурацию WireGuard"; return false }
        return try {
            // The parse only validates the text. The trimmed raw text, not the parsed Config, is
            // what is stored and later handed to manager.connect.
            Config.parse(BufferedReader(StringReader(cleaned)))
            // Each profile gets a fresh random UUID, so pasting the same config twice creates two
            // separate entries.
            profiles = profiles + WireGuardProfile(UUID.randomUUID().toString(), displayName(cleaned), cleaned)
            store.saveProfiles(profiles); error = null; true
        } catch (exception: Exception) {
            error = "Некорректная конфигурация: ${exception.message ?: "не удалось разобрать"}"; false
        }
    }

    fun deleteProfile(id: String) {
        // The live tunnel is torn down before its profile disappears, so the UI is never left
        // showing a connection with no matching profile.
        if (activeProfileId == id) disconnect()
        profiles = profiles.filterNot { it.id == id }; store.saveProfiles(profiles)
        if (lastWireGuardProfileId == id) {
            // Clearing the remembered id makes activeWireGuardProfile fall back to the first
            // remaining profile.
            lastWireGuardProfileId = null
            store.saveLastWireGuardProfileId(null)
        }
    }
    fun setPending(profile: WireGuardProfile) { pendingProfile = profile }
    fun activatePending() { pendingProfile?.let(::activate) }
    /** Turns [profile]'s tunnel on — full, or split when the split tunnel is enabled. */
    fun activate(profile: WireGuardProfile) {
        // The profile is remembered as the WireGuard choice before any connect attempt, even if
        // the connect later fails.
        lastWireGuardProfileId = profile.id
        store.saveLastWireGuardProfileId(profile.id)
        viewModelScope.launch {
            // Only one VPN can be active: stop L2TP/SSTP first and give it time to shut down.
            if (l2tpActive) {
                L2tpVpnService.stop(getApplication())
                // The shared L2TP state is reset at once so that l2tpActive reads false without
                // waiting for the service to report back.
                L2tpState.idle()
                delay(700)
            }
            val settings = splitSettings
            val dnsServers = settings.dnsServers
            val apps = settings.apps
            // A null routes value means a full tunnel; otherwise the saved domains are resolved
            // into a route list before the connect.
            val routes = if (!settings.enabled) null else {
                if (settings.domains.isEmpty()) {
                    error = "Раздельный туннель включён, но список доменов пуст"
                    return@launch
                }
                // While this flag is set, controlsLocked is true and the profile toggles are
                // disabled.
                resolvingRoutes = true
                val resolution = SplitTunnel.resolve(settings.domains)
                resolvingRoutes = false
                splitResolution = resolution
                if (resolution.ips.isEmpty()) {
                    // The error lists every domain that failed; the connect is abandoned only when
                    // no IP resolved at all. If just some domains fail, the connect goes ahead
                    // with the IPs that did resolve.
                    error = "Не удалось определить IP адреса доменов: ${resolution.failed.keys.joinToString(", ")}"
                    return@launch
                }
                (SplitTunnel.routes(resolution.ips) + SplitTunnel.routes(dnsServers)).distinct()
            }
            manager.connect(profile.text, routes, dnsServers, settings.appMode, apps).onSuccess {
                activeProfileId = profile.id
                // For example, a split connect with 3 distinct routes records 3, and a full-tunnel
                // connect records 0.
                activeRouteCount = routes?.size ?: 0
                connectionState = Tunnel.State.UP
                // The foreground service is started only after a successful connect and is
                // labelled with the profile's name.
                VpnForegroundService.start(getApplication(), profile.name)
                error = null
            }.onFailure { error = "Подключение не удалось: ${it.message ?: "неизвестная ошибка"}" }
        }
    }

    /**
     * Validates and persists split-tunnel settings. Returns true on success so the screen can
     * leave edit mode; an invalid domain list is rejected rather than silently saved.
     */
    fun saveSplitTunnel(
        enabled: Boolean,
        domainsText: String,
        dnsText: String,
        appMode: AppSplitMode = splitSettings.appMode,
        apps: List<String> = splitSettings.apps,
    ): Boolean {
        // Checks run in order, and the first problem found is written to error. Nothing is saved
        // unless every check passes.
        val domains = SplitTunnel.parseDomains(domainsText)
        if (enabled && domains.isEmpty()) {
            error = "Добавьте хотя бы один домен для раздельного туннеля"
            return false
        }
        // DNS entries must be IP literals even when the split tunnel is disabled, because they are
        // also passed to the full-tunnel connect.
        val dns = SplitTunnel.parseDnsServers(dnsText)
        val badDns = dns.filterNot { SplitTunnel.isIpLiteral(it) }
        if (badDns.isNotEmpty()) {
            error = "Некорректный DNS-сервер: ${badDns.joinToString(", ")}"
            return false
        }
        // A per-app mode needs at least one app, whether or not the domain split is enabled.
        if (appMode != AppSplitMode.OFF && apps.isEmpty()) {
            error = "Выберите хотя бы одно приложение для режима по приложениям"
            return false
        }
        splitSettings = SplitTunnelSettings(enabled, domains, dns, appMode, apps)
        store.saveSplitTunnel(splitSettings)
        error = null
        return true
    }

    /** Lists the installed apps for the per-app picker (LoadInstalledApps.kt), off the main thread. */
    fun loadInstalledApps() {
        // The list is loaded once and then kept. An empty result leaves installedApps empty, so a
        // later call tries the load again.
        if (appsLoading || installedApps.isNotEmpty()) return
        appsLoading = true
        viewModelScope.launch {
            // The package listing runs on the IO dispatcher, and the result is assigned back on
            // the main dispatcher that viewModelScope uses.
            installedApps = withContext(Dispatchers.IO) { listInstalledApps() }
            appsLoading = false
        }
    }

    /** Resolves the saved split-tunnel domains to show which of them resolve. */
    fun checkSplitDomains() {
        // This checks the saved domains, not text still being edited on the screen, which is why
        // it asks the user to save first.
        val domains = splitSettings.domains
        if (domains.isEmpty()) {
            error = "Сначала сохраните список доменов"
            return
        }
        viewModelScope.launch {
            splitCheckRunning = true
            splitResolution = SplitTunnel.resolve(domains)
            splitCheckRunning = false
        }
    }

    suspend fun resolveDomains(): SplitTunnel.Resolution =
        SplitTunnel.resolve(splitSettings.domains)

    /** Checks which known servers respond and records their addresses and latency. */
    fun checkServers() {
        if (checkingServers) return
        checkingServers = true
        viewModelScope.launch {
            // The built-in server list and the grouped hosts are merged, and distinct() probes a
            // host only once when it appears in both.
            val hosts = (vpnServers.map { it.host } + serverGroups.flatMap { it.hosts }).distinct()
            // Every host shows CHECKING until the probe returns; the probe results then replace
            // the whole map at once.
            serverStatuses = hosts.associateWith { ServerStatus.CHECKING }
            val probed = withContext(Dispatchers.IO) { checkHosts(hosts) }
            // Each probe result is destructured as ((host, address or null, online), latency).
            // Hosts that have no resolved address are left out of serverAddresses.
            serverAddresses = probed.mapNotNull { (p, _) -> p.second?.let { p.first to it } }.toMap()
            serverStatuses = probed.associate { (p, _) -> p.first to if (p.third) ServerStatus.ONLINE else ServerStatus.OFFLINE }
            // Measured latency (ms) of the responding servers, keyed by host.
            serverLatency = probed.filter { it.first.third }.associate { it.first.first to it.second }
            // The flag is reset only after all three maps have been assigned from the same probe
            // run.
            checkingServers = false
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            // The manager disconnect is awaited before the state and route count are reset and the
            // foreground service is stopped.
            manager.disconnect(); connectionState = Tunnel.State.DOWN
            activeProfileId = null; activeRouteCount = 0; VpnForegroundService.stop(getApplication())
        }
    }

    /** Validates and saves a native L2TP/IPsec profile. Returns true on success. */
    fun saveL2tp(profile: L2tpProfile): Boolean = saveL2tpProfile(profile, VpnProtocol.L2TP)

    /** Validates and saves an SSTP profile. Returns true on success. */
    fun saveSstp(profile: L2tpProfile): Boolean = saveL2tpProfile(profile, VpnProtocol.SSTP)

    /**
     * Both protocols share this path. The protocol field is overwritten on the copy that is
     * stored, so a profile passed to saveSstp is always stored as SSTP.
     */
    private fun saveL2tpProfile(profile: L2tpProfile, protocol: VpnProtocol): Boolean {
        val problem = validateL2tpProfile(profile)
        if (problem != null) {
            error = problem
            return false
        }
        val saved = profile.copy(protocol = protocol)
        if (protocol == VpnProtocol.SSTP) {
            store.saveSstp(saved)
            sstpProfile = saved
        } else {
            store.saveL2tp(saved)
            l2tpProfile = saved
        }
        error = null
        return true
    }

    /**
     * Returns the first problem found as user-facing text, or null when the profile is valid.
     */
    private fun validateL2tpProfile(profile: L2tpProfile): String? = when {
        profile.server.isBlank() -> "Укажите адрес сервера"
        profile.username.isBlank() -> "Укажите логин"
        // The password is checked with isEmpty, while the server and login use isBlank, so a
        // password made only of spaces is accepted.
        profile.password.isEmpty() -> "Укажите пароль"
        // When manual SAs are set, they are parsed only to validate them. The exception's message,
        // or a generic one, becomes the returned problem.
        profile.manualSa != null -> try {
            ManualSaConfig.parse(
                profile.manualSa.clientSpi, profile.manualSa.serverSpi,
                profile.manualSa.encKey, profile.manualSa.authKey,
            ); null
        } catch (e: IllegalArgumentException) {
            e.message ?: "Некорректные параметры ручных SA"
        }
        else -> null
    }

    /**
     * Both entry points pass the profile as currently held in state, so unsaved edits on the
     * screen are not used.
     */
    fun startL2tp() = launchL2tp(l2tpProfile, VpnProtocol.L2TP)
    fun startSstp() = launchL2tp(sstpProfile, VpnProtocol.SSTP)

    private fun launchL2tp(profile: L2tpProfile?, protocol: VpnProtocol) {
        if (profile == null || profile.server.isBlank()) {
            error = if (protocol == VpnProtocol.SSTP) "Сначала сохраните профиль SSTP" else "Сначала сохраните профиль L2TP"
            return
        }
        viewModelScope.launch {
            // Only one VPN can be active: shut down WireGuard first and give it time to stop.
            if (manager.currentState() != Tunnel.State.DOWN) {
                manager.disconnect()
                VpnForegroundService.stop(getApplication())
                delay(700)
            }
            val settings = splitSettings
            val dnsServers = settings.dnsServers
            val apps = settings.apps
            if (!settings.enabled) {
                error = null
                // Without a split, the service gets an empty route list, not null, which is how
                // this path asks for a full tunnel.
                L2tpVpnService.start(getApplication(), protocol, emptyList(), dnsServers, settings.appMode, apps)
                return@launch
            }
            if (settings.domains.isEmpty()) {
                error = "Раздельный туннель включён, но список доменов пуст"
                return@launch
            }
            // From here on the steps mirror activate's split path: lock the controls, resolve,
            // record the result, and abort when no IP resolved.
            resolvingRoutes = true
            val resolution = SplitTunnel.resolve(settings.domains)
            resolvingRoutes = false
            splitResolution = resolution
            if (resolution.ips.isEmpty()) {
                error = "Не удалось определить IP адреса доменов: ${resolution.failed.keys.joinToString(", ")}"
                return@launch
            }
            val routes = (SplitTunnel.routes(resolution.ips) + SplitTunnel.routes(dnsServers)).distinct()
            error = null
            L2tpVpnService.start(getApplication(), protocol, routes, dnsServers, settings.appMode, apps)
        }
    }

    /**
     * The service is stopped and the shared state is set to idle at once, without waiting for the
     * service to confirm.
     */
    fun disconnectL2tp() { L2tpVpnService.stop(getApplication()); L2tpState.idle() }

    fun selectProtocol(value: SelectedProtocol) { selectedProtocol = value; store.saveSelectedProtocol(value) }
    /**
     * Falls back to the first profile when the remembered id is null or no longer exists; returns
     * null only when there are no profiles.
     */
    fun activeWireGuardProfile(): WireGuardProfile? = profiles.find { it.id == lastWireGuardProfileId }
        ?: profiles.firstOrNull()

    /** Starts/toggles only the protocol currently selected in «Защита». */
    fun connectSelected() {
        when (selectedProtocol) {
            SelectedProtocol.L2TP -> startL2tp()
            SelectedProtocol.SSTP -> startSstp()
            // When WireGuard is selected and no profile exists, nothing happens and no error is
            // set.
            SelectedProtocol.WIREGUARD -> activeWireGuardProfile()?.let(::activate)
        }
    }

    fun selectWireGuardProfile(id: String) { lastWireGuardProfileId = id; store.saveLastWireGuardProfileId(id) }

    fun trustCertificate(certificate: ServerCertificate) {
        // Each trusted certificate is stored against its host by its SHA-256 fingerprint.
        store.saveTrustedCert(certificate.host, certificate.sha256)
        // The set is reloaded from the store rather than updated in memory, so the screen shows
        // exactly what was persisted.
        trustedCerts = store.loadTrustedCerts()
    }

    fun deleteCertificates() { store.clearTrustedCerts(); trustedCerts = store.loadTrustedCerts() }

    fun updateSstpInsecure(value: Boolean) { store.setSstpInsecure(value); sstpInsecure = value }

    /** Adds a server host to the "Свои серверы" group. Null on success, or an error message. */
    fun addServerHost(raw: String): String? {
        // The host is normalized first, so two spellings that normalize the same way are caught as
        // a duplicate.
        val host = normalizeServerHost(raw) ?: return "Некорректный адрес сервера"
        // The duplicate check covers every group, not only the custom one. The built-in vpnServers
        // list is not part of this check.
        if (serverGroups.any { host in it.hosts }) return "Такой сервер уже есть в списке"
        val updated = serverGroups.toMutableList()
        // The custom group is found by its title and created at the end of the list when it is
        // missing.
        val customIndex = updated.indexOfFirst { it.title == "Свои серверы" }
        if (customIndex >= 0) {
            val group = updated[customIndex]
            updated[customIndex] = group.copy(hosts = group.hosts + host)
        } else {
            updated += ServerGroup("Свои серверы", listOf(host))
        }
        serverGroups = updated
        store.saveServerGroups(updated)
        return null
    }

    fun removeServerHost(host: String) {
        // The host is removed from every group. A group left with no hosts is dropped, while an
        // unchanged group is kept as the same object.
        val updated = serverGroups.mapNotNull { group ->
            val hosts = group.hosts.filterNot { it == host }
            when {
                hosts.isEmpty() -> null
                hosts.size != group.hosts.size -> group.copy(hosts = hosts)
                else -> group
            }
        }
        serverGroups = updated
        store.saveServerGroups(updated)
    }

    /**
     * The endpoint cannot be changed during a run, so the measurement and the selected entry stay
     * in agreement.
     */
    fun selectSpeedEndpoint(endpoint: SpeedEndpoint) { if (!speedTestRunning) speedEndpoint = endpoint }

    /** Validates a custom download URL. Null on success, or an error message. */
    fun addSpeedEndpoint(raw: String): String? {
        if (speedTestRunning) return "Дождитесь окончания замера"
        // customSpeedEndpoint returns null for input it rejects, and that null is turned into the
        // HTTPS notice.
        val endpoint = customSpeedEndpoint(raw) ?: return "Нужна ссылка HTTPS на файл"
        // Duplicates are detected by download URL, so the same file cannot be added twice under
        // different entries.
        if (speedEndpoints.any { it.downloadUrl == endpoint.downloadUrl }) return "Такая площадка уже есть в списке"
        speedEndpoints = speedEndpoints + endpoint
        // A newly added endpoint becomes the selected one straight away.
        speedEndpoint = endpoint
        store.saveSpeedEndpoints(speedEndpoints)
        return null
    }

    fun removeSpeedEndpoint(id: String) {
        if (speedTestRunning) return
        speedEndpoints = speedEndpoints.filterNot { it.id == id }
        // Removing the selected endpoint moves the selection to the first remaining one. If none
        // remain, the selection is null and runSpeedTest then returns without doing anything.
        if (speedEndpoint?.id == id) speedEndpoint = speedEndpoints.firstOrNull()
        store.saveSpeedEndpoints(speedEndpoints)
    }

    fun updateSpeedBypassVpn(value: Boolean) { if (!speedTestRunning) speedBypassVpn = value }

    fun runSpeedTest() {
        // Besides a run already in progress, a missing endpoint also makes this return silently,
        // without setting an error.
        if (speedTestRunning) return
        val endpoint = speedEndpoint ?: return
        // Bypass applies only while a VPN is up. With no VPN, the default route is already direct,
        // so no network is bound.
        val bypass = speedBypassVpn && vpnUp
        val network = if (bypass) directNetwork() else null
        if (bypass && network == null) {
            speedTestError = "Не найдена сеть для замера без VPN"
            speedTestResult = null; return
        }
        // The label is captured before launch so that the result describes the route in effect
        // when the test started.
        val route = speedRouteLabel
        // The result and error from the previous run are cleared, and the stage starts at the ping
        // step until measureSpeed reports its own stages.
        speedTestRunning = true; speedTestError = null; speedTestResult = null; speedTestStage = "Пинг"
        speedTestJob = viewModelScope.launch {
            try {
                speedTestResult = measureSpeed(endpoint, network, route) { stage -> speedTestStage = stage }
            } catch (e: CancellationException) {
                // Rethrown so that cancelSpeedTest really stops the job. The finally block still
                // resets the running flag and stage after a cancel.
                throw e
            } catch (e: Exception) {
                // Only the exception's message is shown, so an exception without a message leaves
                // speedTestError null.
                speedTestError = e.message
            } finally {
                speedTestRunning = false
                speedTestStage = null
            }
        }
    }

    fun cancelSpeedTest() { speedTestJob?.cancel() }

    /** A real network for socket binding — to bypass the VPN interface. */
    private fun directNetwork(): Network? {
        val cm = getApplication<Application>().getSystemService(ConnectivityManager::class.java)
            ?: return null
        // Networks with a VPN transport or unknown capabilities are skipped, and only networks
        // with internet capability are kept.
        val candidates = cm.allNetworks.mapNotNull { network ->
            val capabilities = cm.getNetworkCapabilities(network)
            if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) null
            else if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) network to capabilities
            else null
        }
        // A validated network is preferred; otherwise the first internet-capable one is used. The
        // result is null when there are none.
        return candidates.firstOrNull { (_, c) -> c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }?.first
            ?: candidates.firstOrNull()?.first
    }

    fun onQrScanned(value: String) { scannedText = value }
    /**
     * The scanned text is handed out once and then cleared, so a recomposition cannot consume the
     * same scan twice.
     */
    fun consumeScannedText(): String? = scannedText.also { scannedText = null }
    fun clearError() { error = null }
    fun showError(message: String) { error = message }

    /** The chosen package, or the first one in display order when none is chosen. */
    val selectedPackage: AccountPackage?
        get() {
            val packages = accountInfo?.packages.orEmpty()
            if (packages.isEmpty()) return null
            // A stored key that no longer matches any package also falls back to the first package
            // in display order.
            return packages.firstOrNull { it.key == selectedPackageKey }
                ?: packages.sortedForDisplay().firstOrNull()
        }

    fun selectPackage(key: String) {
        // Selecting the current key again skips the store write.
        if (key == selectedPackageKey) return
        selectedPackageKey = key
        store.saveAccountPackage(key)
    }

    fun refreshAccount() {
        if (accountLoading) return
        // The session is read from the store on every refresh, not taken from accountLinked. A
        // missing or blank session marks the account unlinked and asks for a login.
        val session = store.loadAccountSession()
        if (session.isNullOrBlank()) {
            accountLinked = false
            accountNeedsLogin = true
            return
        }
        // The flags are set before the coroutine starts, so the screen shows loading at once and a
        // second tap returns early.
        accountLinked = true
        accountLoading = true
        accountError = null
        accountNoPackages = false
        viewModelScope.launch {
            try {
                // This calls the overload that takes the session; its failures become
                // accountError, and the loading flag is cleared in every case, including
                // cancellation.
                refreshAccount(session)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                accountError = e.message
            } finally {
                accountLoading = false
            }
        }
    }

    /** Called after the in-app sign-in completed; pulls the package list with the new session. */
    fun onAccountLoggedIn() {
        accountLinked = true
        accountNeedsLogin = false
        accountError = null
        accountNoPackages = false
        // The flags are reset first, and refreshAccount then reads the session that the sign-in
        // has just stored.
        refreshAccount()
    }

    fun logoutAccount() {
        store.clearAccountSession()
        store.clearAccountInfo()
        accountInfo = null
        selectedPackageKey = null
        accountLinked = false
        accountNeedsLogin = false
        accountNoPackages = false
        accountError = null
        // The cookies in the WebView's CookieManager are removed and then flushed to persistent
        // storage, so the web sign-in does not come back on the next visit.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    fun applyAccountToL2tp(): String? = applyAccount(VpnProtocol.L2TP)

    fun applyAccountToSstp(): String? = applyAccount(VpnProtocol.SSTP)

    private fun applyAccount(protocol: VpnProtocol): String? {
        // Each missing piece returns its own message, checked in order: account, package, server,
        // login, password.
        val info = accountInfo ?: return "Сначала войдите в аккаунт"
        val selected = selectedPackage ?: return "На странице не найдены параметры доступа"
        val server = selected.server ?: return "На странице не найден адрес сервера"
        val username = selected.username ?: return "На странице не найден логин"
        val password = selected.password ?: return "На странице не найден пароль"

        val existing = if (protocol == VpnProtocol.SSTP) sstpProfile else l2tpProfile
        // The PSK comes from the account info when present, otherwise from the existing profile of
        // this protocol when it is non-blank, otherwise it is empty.
        val psk = info.psk ?: existing?.psk?.takeIf { it.isNotBlank() }.orEmpty()
        val profile = L2tpProfile(
            server = server,
            username = username,
            password = password,
            psk = psk,
            rememberPsk = psk.isNotBlank(),
            protocol = protocol,
        )
        // The profile goes through the same validation as a manual save, and on failure the
        // returned text is the error that validation set.
        return if (saveL2tpProfile(profile, protocol)) null else error
    }

    /** Encrypts this device's full settings with the passphrase. */
    fun exportBackup(passphrase: String): ByteArray = SettingsBackup.export(store, passphrase)

    /** Decrypts and applies a backup into this device's storage; refreshes in-memory state. */
    fun importBackup(data: ByteArray, passphrase: String): String? = try {
        // import and apply both throw on failure, and any exception's message becomes the returned
        // text. On success the result is null.
        val snapshot = SettingsBackup.import(data, passphrase)
        SettingsBackup.apply(store, snapshot)
        // The store is written first; this then replaces the in-memory state so that the screens
        // show the imported settings.
        refreshFromStore()
        null
    } catch (e: Exception) {
        e.message ?: "Не удалось импортировать резервную копию"
    }

    private fun refreshFromStore() {
        profiles = store.loadProfiles()
        l2tpProfile = store.loadL2tp()
        sstpProfile = store.loadSstp()
        splitSettings = store.loadSplitTunnel()
        trustedCerts = store.loadTrustedCerts()
        sstpInsecure = store.isSstpInsecure()
        serverGroups = store.loadServerGroups()
        val endpoints = store.loadSpeedEndpoints()
        speedEndpoints = endpoints
        // After an import the speed-test selection returns to the first endpoint rather than
        // keeping the previous choice.
        speedEndpoint = endpoints.firstOrNull()
        selectedProtocol = store.loadSelectedProtocol()
        lastWireGuardProfileId = store.loadLastWireGuardProfileId()
    }

    /** Friendly name from the profile's Endpoint host, falling back to a generic label. */
    private fun displayName(text: String): String {
        // Finds the first line that starts with "Endpoint", ignoring case, and contains "=". Lines
        // are trimmed first, so indented keys also match.
        val endpoint = text.lineSequence().map { it.trim() }.find { it.startsWith("Endpoint", true) && "=" in it }
        val host = endpoint?.substringAfter('=')?.trim()?.let {
            // For example, "Endpoint = host.example:51820" gives "host.example"; a bracketed IPv6
            // literal keeps only the text between the brackets.
            if (it.startsWith("[")) it.substringAfter('[').substringBefore(']') else it.substringBefore(':')
        }
        // A missing or blank host falls back to the name "WireGuard".
        return host?.takeIf(String::isNotBlank) ?: "WireGuard"
    }

    /** What the «Защита» dashboard tile reports: a server/profile and whether one is configured. */
    data class DashboardTarget(val label: String, val ready: Boolean)
}
