/*
 * Builds a Compose screen where this phone either shares its VPN as a gateway or connects as a
 * client to another phone's gateway. ShareScreen keeps the UI state in remembered MutableStates
 * and passes them into the top-level helpers, which change them together with the shared
 * ShareState and ShareClientState objects. A client connection can come from a signed beacon of a
 * remembered gateway, a scanned QR link, or the manual fields. All three paths go through
 * startClient, which either starts ShareClientService at once or parks the target in pendingTarget
 * until the VPN consent dialog returns. While the gateway runs, discovery is stopped and a QR code
 * of its address, port, password and gateway id is shown.
 */
package ru.valrorix.rpmobile.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.delay
import ru.valrorix.rpmobile.data.SecretStore
import ru.valrorix.rpmobile.ui.VpnViewModel
import ru.valrorix.rpmobile.vpn.ShareClientService
import ru.valrorix.rpmobile.vpn.ShareClientState
import ru.valrorix.rpmobile.vpn.ShareDiscovery
import ru.valrorix.rpmobile.vpn.ShareLink
import ru.valrorix.rpmobile.vpn.ShareService
import ru.valrorix.rpmobile.vpn.ShareState
import ru.valrorix.rpmobile.vpn.ShareTarget
import ru.valrorix.rpmobile.vpn.Socks5Server
import ru.valrorix.rpmobile.vpn.TrustedShareGateway
import ru.valrorix.rpmobile.vpn.findTrustedGateway
import ru.valrorix.rpmobile.vpn.hasLocalNetwork
import ru.valrorix.rpmobile.vpn.isVpnActive
import ru.valrorix.rpmobile.vpn.localShareAddress

/**
 * Intent action that openTetherSettings tries first; if starting it throws, the wireless settings
 * action is used instead.
 */
private const val TETHER_SETTINGS = "android.settings.TETHER_SETTINGS"

/**
 * Screen entry point. Every piece of state is created with remember, so it lives only while this
 * screen stays composed; persistent values are read from and written back to SecretStore.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareScreen(
    viewModel: VpnViewModel,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // One SecretStore instance per composition, shared by every helper below that persists
    // gateways, client fields or the running flag.
    val store = remember { SecretStore(context) }

    // Пароль раздачи: создаётся один раз и хранится в SecretStore.
    val password = remember { mutableStateOf(store.ensureSharePassword()) }
    // Стабильный id шлюза — по нему доверенный телефон узнаёт его по любому IP.
    val gatewayId = remember { store.ensureShareGatewayId() }
    // Loaded once, then reloaded from the store after every save (rememberGateway and the beacon
    // id update), so trustedFor always matches the persisted list.
    val trusted = remember { mutableStateOf(store.loadTrustedShareGateways()) }
    // По какому шлюзу уже было автоподключение (одну попытку не повторяем).
    val autoAttempted = remember { mutableStateOf<String?>(null) }
    // True from a gateway start request until ShareState.running turns true or the 3 s timeout in
    // toggleGateway fires. While it is true, discovery ignores beacons and startClient refuses to
    // start.
    val startPending = remember { mutableStateOf(false) }

    // Клиентская часть: сохранённые поля ручного подключения.
    val savedHost = remember { store.loadShareClientHost().orEmpty() }
    // Prefill values for the manual fields; the port is kept as text because portInput is edited
    // as a string and parsed only in connectClient.
    val savedPort = remember { store.loadShareClientPort().toString() }
    val savedPassword = remember { store.loadShareClientPassword().orEmpty() }
    // Overwritten by discovery for a new gateway and by startClient, so the fields always show the
    // last target tried.
    val hostInput = remember { mutableStateOf(savedHost) }
    val portInput = remember { mutableStateOf(savedPort) }
    val passwordInput = remember { mutableStateOf(savedPassword) }

    // An empty string means no hint line is shown (see the last Text of the column).
    val message = remember { mutableStateOf("") }
    val scanning = remember { mutableStateOf(false) }
    // Last untrusted gateway whose beacon was shown. It suppresses repeats of the same beacon and
    // gives connectClient its gatewayId.
    val discovered = remember { mutableStateOf<ShareTarget?>(null) }
    // Set by startClient when there is no local network and cleared once that check passes.
    val noWifi = remember { mutableStateOf(false) }
    // Computed once while the screen stays composed and used to ignore this phone's own beacons;
    // it is not refreshed if the network changes later.
    val localAddress = remember { localShareAddress() }
    // Цель соединения, ждущая подтверждения VPN-разрешения из системного диалога.
    val pendingTarget = remember { mutableStateOf<ShareTarget?>(null) }

    // Only decides whether the warning card is shown; nothing on the screen is blocked by it.
    val vpnActive = viewModel.l2tpActive || viewModel.activeProfileId != null
    // Read on every recomposition; null until the gateway has an address, which hides the QR code.
    val address = ShareState.address

    // Сверять флаг клиента с реальным состоянием VPN, пока экран открыт.
    LaunchedEffect(Unit) {
        // Runs until the screen leaves composition; the coroutine is cancelled at delay.
        while (true) {
            val active = isVpnActive(context)
            // Two corrections. A flag that says connected while the VPN is down is cleared
            // together with the persisted running mark. A flag that is false while the VPN is up
            // and the store says the client runs is restored, for example after the screen is
            // reopened while the client VPN is still up.
            if (!active && ShareClientState.connected) {
                ShareClientState.connected = false
                store.setShareClientRunning(false)
            }
            if (active && !ShareClientState.connected && store.isShareClientRunning()) {
                ShareClientState.connected = true
            }
            delay(1500)
        }
    }

    // Доверенный шлюз по стабильному id маяка — найдётся и сменив IP.
    fun trustedFor(target: ShareTarget): TrustedShareGateway? =
        findTrustedGateway(trusted.value, target)

    // Системный диалог «разрешить VPN».
    val vpnConsent = rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) { result ->
        val target = pendingTarget.value
        // Cleared before the result is checked, so a later dialog result cannot reuse an old
        // target.
        pendingTarget.value = null
        if (result.resultCode == Activity.RESULT_OK && target != null) {
            // The gateway may have been switched on while the dialog was open; both roles are not
            // started together.
            if (ShareState.running) {
                ShareClientState.error = "Сначала выключите раздачу VPN на этом телефоне"
            } else {
                ShareClientService.start(context, target.host, target.port, target.password)
            }
        } else {
            // Also reached when the result is OK but no target was parked.
            ShareClientState.error = "Разрешение на VPN не выдано"
        }
    }

    // Автоподключение к известному устройству: только если маяк подписан
    // паролем запомненного шлюза.
    val discovery = remember {
        // Called for each received beacon. Checks run in order: own address, busy states, a
        // remembered and verified gateway, a repeat of the shown gateway, and finally a new
        // gateway.
        ShareDiscovery { target ->
            if (target.host == "127.0.0.1" || target.host == localAddress) return@ShareDiscovery
            // Своя уже включённая раздача не подхватывается обратно.
            if (ShareState.running || startPending.value || ShareClientState.connected) return@ShareDiscovery
            // Looked up against the current trusted.value, which may have been refreshed by a save
            // earlier in this callback's lifetime.
            val known = trustedFor(target)
            if (known != null && ShareLink.verifyBeacon(target, known.password)) {
                // Узнали устройство по подписи. Если в записи ещё нет id,
                // а маяк его прислал — дописываем его на месте.
                if (known.id.isBlank() && target.gatewayId.isNotBlank()) {
                    // The entry is rewritten with the beacon's id, host and port, then the list is
                    // reloaded so later lookups see it.
                    store.saveTrustedShareGateway(
                        known.copy(id = target.gatewayId, host = target.host, port = target.port),
                    )
                    trusted.value = store.loadTrustedShareGateways()
                }
                val attempt = target.host + ":" + target.port + ":" + target.gatewayId
                if (autoAttempted.value != attempt) {
                    autoAttempted.value = attempt
                    // The manual "gateway found" prompt is cleared because the connection is now
                    // automatic.
                    discovered.value = null
                    message.value = "Доверенный шлюз ${target.host} — подключаюсь"
                    // The password comes from the stored entry, not from the beacon.
                    startClient(
                        context, store, vpnConsent, target.copy(password = known.password),
                        startPending, noWifi, hostInput, portInput, passwordInput, pendingTarget,
                    )
                }
                return@ShareDiscovery
            }
            // Новый шлюз: подставляем его адрес в поля и просим пароль или QR-код.
            if (discovered.value?.host == target.host
                && discovered.value?.port == target.port
                && discovered.value?.gatewayId == target.gatewayId
            ) return@ShareDiscovery
            discovered.value = target
            hostInput.value = target.host
            portInput.value = target.port.toString()
            passwordInput.value = target.password
            message.value = "Найден шлюз ${target.host}:${target.port}. " +
                "Введите пароль с экрана шлюза или отсканируйте QR-код."
        }
    }
    // Keyed on ShareState.running, so the effect restarts whenever the gateway state flips;
    // onDispose stops discovery before the next branch runs and when the screen leaves.
    DisposableEffect(ShareState.running) {
        if (ShareState.running) {
            // Наш гейтвей — автоподключение к себе не нужно и мешает.
            startPending.value = false
            // This is where startPending is cleared early once the service reports running.
            discovery.stop()
        } else {
            discovery.start()
        }
        onDispose { discovery.stop() }
    }

    // Полноэкранный сканер заменяет собой экран.
    if (scanning.value) {
        // Returning right after the scanner skips the Scaffold, so only the scanner is drawn.
        QrScannerScreen(
            onClose = { scanning.value = false },
            onScanned = { raw ->
                scanning.value = false
                val found = ShareLink.decode(raw)
                when {
                    // decode returns null for text that is not a share link.
                    found == null -> {
                        ShareClientState.error = "Это не QR-код RPmobile"
                    }
                    // A link without a password would fail in startClient anyway; a specific
                    // message is shown instead.
                    found.password.isBlank() -> {
                        ShareClientState.error = "В QR-коде нет пароля — обновите RPmobile на шлюзе"
                    }
                    else -> {
                        // The gateway is remembered only when startClient accepted the target, so
                        // refused scans leave the trusted list unchanged.
                        if (startClient(context, store, vpnConsent, found, startPending, noWifi, hostInput, portInput, passwordInput, pendingTarget)) {
                            discovered.value = null
                            // Отсканированный шлюз запоминаем — дальше подключение само.
                            rememberGateway(store, trusted, found)
                        }
                    }
                }
            },
            title = "QR-код шлюза",
            hint = "Наведите камеру на QR-код в RPmobile → «Раздача VPN»",
        )
        return
    }

    // The back arrow calls onBack; the screen does no cleanup of its own there, since the
    // DisposableEffect stops discovery on leave.
    Scaffold(topBar = { TopAppBar(title = { Text("Раздача VPN") }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") } }) }) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only a warning: the gateway and client controls below stay usable.
            if (!vpnActive) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("VPN сейчас не активен", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                        Text(
                            "Раздача на чужие телефоны идёт только когда VPN подключён. Подключитесь во вкладке «Подключения».",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // ---------- Режим шлюза ----------
            Text("ЭТОТ ТЕЛЕФОН РАЗДАЁТ", style = MaterialTheme.typography.labelMedium)
            // Gets the shared message, startPending, discovered and password states so the gateway
            // controls can update the same values this screen reads.
            Card { ShareCardContent(context, address, clipboard, store, message, startPending, discovered, password) }

            // ---------- QR-код работающего шлюза ----------
            if (ShareState.running) {
                // Without an address there is no target, so no link and no QR code; the tether
                // hint and button are shown instead.
                val target = if (address != null) {
                    ShareTarget(address, ShareState.port, password.value, gatewayId)
                } else null
                val link = target?.let { ShareLink.encode(it) }
                // Keyed on the link, so the 720×720 bitmap is rebuilt only when address, port,
                // password or id change, not on every recomposition.
                val qr = remember(link) { link?.let { qrBitmap(it) } }
                Card {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("QR-код для подключения", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                        if (qr != null) {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                Image(
                                    bitmap = qr.asImageBitmap(),
                                    contentDescription = "QR-код шлюза",
                                    modifier = Modifier.size(220.dp),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                            Text(
                                "Второй телефон: «Раздача VPN» → «Сканировать QR» и наведите камеру на этот код. " +
                                    "Код содержит адрес и пароль — показывайте его только тому телефону, которому доверяете.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        } else {
                            Text(
                                "Адрес шлюза ещё не появился. Включите точку доступа, откройте раздачу и подключите к ней второй телефон; QR-код появится в этой карточке.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Opens system settings; the app itself does not switch the hotspot
                            // on.
                            OutlinedButton(onClick = { openTetherSettings(context) }, modifier = Modifier.fillMaxWidth()) {
                                Icon(Icons.Outlined.Wifi, contentDescription = null)
                                Spacer(Modifier.width(8.dp))
                                Text("Включить точку доступа")
                            }
                        }
                    }
                }
            }

            // ---------- Что этот телефон принимает ----------
            Spacer(Modifier.height(4.dp))
            Text("ЭТОТ ТЕЛЕФОН ПРИНИМАЕТ", style = MaterialTheme.typography.labelMedium)
            Card {
                // Returns a lambda that is invoked at once with the Card's column scope as
                // receiver; every client-side state is passed in so its actions share it with
                // discovery.
                ShareScreenColumnContent(
                    store, context, vpnConsent, portInput, discovered, hostInput, trusted, localAddress.orEmpty(), passwordInput,
                    autoAttempted, message, scanning, noWifi, startPending, pendingTarget,
                )(this)
            }

            // Shown only when a helper has set a non-empty message.
            message.value.takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }

            Text(
                "Работает по Wi-Fi: телефон-шлюз держит VPN, второй телефон отправляет трафик через него по SOCKS5. " +
                    "Точку доступа включайте в настройках Android — приложение не может сделать это само.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// Запомнить шлюз — после этого подключение к нему идёт само по его маяку.
internal fun rememberGateway(store: SecretStore, trusted: MutableState<List<TrustedShareGateway>>, target: ShareTarget) {
    // Stores id, host, port and password together, so a later signed beacon can be matched and
    // verified without user input.
    store.saveTrustedShareGateway(
        TrustedShareGateway(target.gatewayId, target.host, target.port, target.password),
    )
    // Reloaded rather than appended locally, so trusted.value matches what the store actually
    // holds.
    trusted.value = store.loadTrustedShareGateways()
}

// Запустить клиента на цель. false — отказ (с причиной в ShareClientState.error).
internal fun startClient(
    context: Context, store: SecretStore, launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, target: ShareTarget,
    startPending: MutableState<Boolean>, noWifi: MutableState<Boolean>, hostInput: MutableState<String>,
    portInput: MutableState<String>, passwordInput: MutableState<String>, pendingTarget: MutableState<ShareTarget?>,
): Boolean {
    // Checks run in order (gateway busy, password, local network); each refusal sets
    // ShareClientState.error and returns false before anything is saved.
    if (ShareState.running || startPending.value) {
        ShareClientState.error = "Сначала выключите раздачу VPN на этом телефоне"
        return false
    }
    if (target.password.isBlank()) {
        ShareClientState.error = "Нет пароля шлюза"
        return false
    }
    // Клиенту нужна локальная сеть до шлюза.
    if (!hasLocalNetwork(context)) {
        noWifi.value = true
        ShareClientState.error = "Нет Wi-Fi. Подключите телефон к сети шлюза."
        return false
    }
    noWifi.value = false
    // Saved before the VPN starts, so the manual fields show this target on the next opening even
    // if the start fails.
    store.saveShareClient(target.host, target.port)
    store.saveShareClientPassword(target.password)
    hostInput.value = target.host
    portInput.value = target.port.toString()
    passwordInput.value = target.password
    ShareClientState.error = null
    // prepare returns null when consent was already given, so the service starts at once;
    // otherwise the system dialog is launched and vpnConsent finishes the start with
    // pendingTarget. True therefore means a start was requested, not that the client is connected.
    val intent = VpnService.prepare(context)
    if (intent != null) {
        pendingTarget.value = target
        launcher.launch(intent)
    } else {
        ShareClientService.start(context, target.host, target.port, target.password)
    }
    return true
}

// Ручное подключение по введённым адресу, порту и паролю.
internal fun connectClient(
    hostInput: MutableState<String>, portInput: MutableState<String>, passwordInput: MutableState<String>,
    discovered: MutableState<ShareTarget?>, context: Context, store: SecretStore,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>, startPending: MutableState<Boolean>,
    noWifi: MutableState<Boolean>, pendingTarget: MutableState<ShareTarget?>, trusted: MutableState<List<TrustedShareGateway>>,
) {
    val host = hostInput.value.trim()
    // Empty or non-numeric text falls back to the default port; a number out of range, such as
    // 70000, is rejected just below.
    val port = portInput.value.toIntOrNull() ?: Socks5Server.DEFAULT_PORT
    if (host.isBlank()) {
        ShareClientState.error = "Укажите адрес телефона-шлюза"
        return
    }
    if (port !in 1..65535) {
        ShareClientState.error = "Некорректный порт шлюза"
        return
    }
    if (passwordInput.value.isBlank()) {
        ShareClientState.error = "Укажите пароль шлюза"
        return
    }
    // gatewayId возьмём из найденного шлюза, если цель совпадает с ним.
    val discoveredTarget = discovered.value?.let {
        // The host is compared ignoring case and the port exactly; on any mismatch the gatewayId
        // stays empty.
        if (it.host.equals(host, true) && it.port == port) it else null
    }
    val target = ShareTarget(host, port, passwordInput.value, discoveredTarget?.gatewayId.orEmpty())
    // On success the target is remembered even with an empty gatewayId; the beacon handler can add
    // the id later.
    if (startClient(context, store, launcher, target, startPending, noWifi, hostInput, portInput, passwordInput, pendingTarget)) {
        rememberGateway(store, trusted, target)
        discovered.value = null
    }
}

// Скопировать значение в буфер и показать подсказку.
internal fun copy(clipboard: ClipboardManager, message: MutableState<String>, label: String, text: String) {
    clipboard.setText(AnnotatedString(text))
    // The label is inserted into the hint shown under the cards.
    message.value = "$label скопирован"
}

// Перезапустить шлюз, если он уже работает; между остановкой и запуском пауза 700 мс.
internal fun restartGateway(context: Context) {
    // Does nothing when the gateway is off, so calling it cannot start the gateway.
    if (!ShareState.running) return
    ShareService.stop(context)
    // The restart is posted on the main looper, so the call returns right after stopping.
    Handler(Looper.getMainLooper()).postDelayed({ ShareService.start(context) }, 700)
}

// Отключить VPN-клиент; флаг сбрасываем сразу, не дожидаясь опроса раз в 1.5 с.
internal fun disconnectClient(context: Context) {
    // Cleared before stopping, so the flag is already false when the screen recomposes.
    ShareClientState.connected = false
    ShareClientService.stop(context)
}

// Включить или выключить раздачу одной кнопкой. Ожидание запуска снимается
// не позже чем через 3 с; работающий клиент сначала отключается.
internal fun toggleGateway(
    context: Context, message: MutableState<String>, startPending: MutableState<Boolean>, discovered: MutableState<ShareTarget?>,
) {
    // Any old hint is cleared on every toggle.
    message.value = ""
    if (ShareState.running) {
        startPending.value = false
        ShareService.stop(context)
    } else {
        // A shown untrusted gateway is dropped, since discovery stops while this phone is a
        // gateway.
        discovered.value = null
        startPending.value = true
        // Clears startPending if the service has not reported running within 3 s. When it does
        // report running, the DisposableEffect in ShareScreen clears it sooner.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!ShareState.running) {
                startPending.value = false
            }
        }, 3000)
        // A connected client is stopped first and the gateway starts 700 ms later; otherwise the
        // gateway starts at once.
        if (ShareClientState.connected) {
            disconnectClient(context)
            Handler(Looper.getMainLooper()).postDelayed({ ShareService.start(context) }, 700)
        } else {
            ShareService.start(context)
        }
    }
}

/**
 * Label and value row with a small dot; the copy button appears only when onCopy is given.
 */
@Composable
internal fun ValueRow(label: String, value: String, onCopy: (() -> Unit)? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(6.dp)
                .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(3.dp)),
        )
        Spacer(Modifier.width(8.dp))
        // The weight lets the text column take the free width, so the copy button sits at the
        // right edge.
        Column(Modifier.weight(1F)) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
        if (onCopy != null) {
            TextButton(onClick = onCopy) { Text("Скопировать") }
        }
    }
}

// Сгенерировать QR-код (ZXing) по ссылке шлюза. null при ошибке.
private fun qrBitmap(text: String, size: Int = 720): Bitmap? = runCatching {
    val hints = mapOf(
        EncodeHintType.MARGIN to 2,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )
    // The matrix is requested at full pixel size, so each pixel maps to one matrix cell; true
    // cells are drawn black.
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    // One setPixel per pixel, 518,400 calls at the default 720, which is why the result is
    // remembered on the screen.
    for (x in 0 until size) {
        for (y in 0 until size) {
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }
    bitmap
}.getOrNull()

// Открыть настройки точки доступа, а если не вышло — настройки беспроводных сетей.
private fun openTetherSettings(context: Context) {
    // FLAG_ACTIVITY_NEW_TASK lets this work with a non-Activity context; if both starts fail, the
    // error is swallowed and nothing is shown.
    try {
        context.startActivity(Intent(TETHER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Throwable) {
        try {
            context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Throwable) {}
    }
}
