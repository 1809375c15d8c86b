/*
 * Shows the installed version and its build channel, checks for a newer build through
 * SelfUpdate.check, and passes the update's URL to a browser through an ACTION_VIEW intent. Three
 * remembered values drive the screen: checking, updateInfo and message. The middle section picks
 * one control in priority order: the disabled notice, a progress row, the download button, or the
 * check button. A check sets checking, runs in a coroutine, and when it finishes either stores the
 * update or sets a message. Once an update is stored, the download button replaces the check
 * button.
 */
package ru.valrorix.rpmobile.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.valrorix.rpmobile.BuildConfig
import ru.valrorix.rpmobile.data.SelfUpdate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UpdateScreen(showTopBar: Boolean = true, onBack: () -> Unit = {}) {
    // Used both by the update check and by startActivity when the download button is tapped.
    val context = LocalContext.current
    // The scope belongs to this composition, so a check still running when the screen leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()

    // True while a check coroutine runs; it both shows the progress row and blocks a second check
    // from starting.
    var checking by remember { mutableStateOf(false) }
    // Null until a check finds an update; the shown code only ever sets it to a non-null result.
    var updateInfo by remember { mutableStateOf<SelfUpdate.UpdateInfo?>(null) }
    // Cleared when a new check starts, so an old result or browser error does not stay next to a
    // new attempt.
    var message by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            if (showTopBar) {
                // The bar appears only when showTopBar is true, and onBack can only fire from its
                // icon.
                TopAppBar(
                    title = { Text("Обновление") },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад")
                        }
                    }
                )
            }
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Текущая версия
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant
                )
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text("Текущая версия: ${BuildConfig.VERSION_NAME}")
                    // Example: BUILD_TYPE "debug" gives "beta"; any other value, such as
                    // "release", gives "release".
                    Text(
                        "Канал обновлений: ${if (BuildConfig.BUILD_TYPE == "debug") "beta" else "release"}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // This card shows only after a check has returned an UpdateInfo.
            updateInfo?.let { info ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Доступно обновление", style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(4.dp))
                        Text("Версия ${info.versionName} (code ${info.versionCode})")
                        Text(
                            "Размер примерно ${info.sizeHuman}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // isEnabled is tested first, so when self-update is off none of the other branches
            // show, whatever state they hold.
            if (!SelfUpdate.isEnabled()) {
                Text(
                    "В beta-сборке самообновление отключено: обновления приходят из release-канала.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else if (checking) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.height(18.dp),
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text("Проверка обновлений…")
                }
            } else if (updateInfo != null) {
                Button(
                    onClick = {
                        val info = updateInfo ?: return@Button
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(info.url))
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            // startActivity throws when no app can open the URL. The catch turns
                            // any failure into an on-screen message instead of a crash.
                            context.startActivity(intent)
                        } catch (e: Throwable) {
                            message = "Не удалось открыть браузер"
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Скачать APK") }
            } else {
                // The click handler checks isEnabled and checking again, so repeated taps start at
                // most one check at a time.
                OutlinedButton(
                    onClick = {
                        if (!SelfUpdate.isEnabled()) return@OutlinedButton
                        if (checking) return@OutlinedButton
                        checking = true
                        message = null
                        scope.launch {
                            // A null result covers both "no newer build" and a failed request, so
                            // the message below cannot tell which one happened.
                            val info = SelfUpdate.check(context)
                            // checking is reset before branching, so both outcomes bring the
                            // controls back.
                            checking = false
                            if (info == null) {
                                message = "Обновлений нет, или не удалось связаться с сервером обновлений"
                            } else {
                                // On the next recomposition, the else-if chain above shows the
                                // download button instead of this check button.
                                updateInfo = info
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Проверить обновление") }
            }

            // The install hint appears together with the download button, since both depend on
            // updateInfo.
            if (updateInfo != null) {
                Text(
                    "APK скачается в браузере. После загрузки откройте файл из уведомления или из «Загрузок» и подтвердите установку. Данные и вход сохранятся.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Copied to a local value because message is a delegated property, and Kotlin cannot
            // smart-cast a delegated var to non-null.
            val msg = message
            if (msg != null) {
                Text(
                    msg,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}

/** Размер из update.json в мегабайтах: 12345678 байт → «11,8 МБ» (десятичный знак — по локали). */
private val SelfUpdate.UpdateInfo.sizeHuman: String
    get() = "%.1f МБ".format(size / (1024.0 * 1024.0))
