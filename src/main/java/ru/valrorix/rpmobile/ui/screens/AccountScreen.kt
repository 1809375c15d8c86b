package ru.valrorix.rpmobile.ui.screens

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.valrorix.rpmobile.data.sortedForDisplay
import ru.valrorix.rpmobile.ui.AccountLoginActivity
import ru.valrorix.rpmobile.ui.VpnViewModel

/**
 * The provider's account: sign in on its page, the packages with the chosen one, applying it to
 * the L2TP or SSTP profile, refresh and log out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(viewModel: VpnViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // The result of the last apply, or null when nothing was applied yet.
    var message by remember { mutableStateOf<String?>(null) }
    // The sign-in activity ends with RESULT_OK only once it has saved a confirmed session.
    val loginLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) viewModel.onAccountLoggedIn()
    }
    val signIn = { loginLauncher.launch(Intent(context, AccountLoginActivity::class.java)) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Аккаунт") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") } },
                actions = { if (viewModel.accountLinked) TextButton(onClick = { viewModel.refreshAccount() }) { Text("Обновить") } },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (viewModel.accountLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
            viewModel.accountError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when {
                !viewModel.accountLinked || viewModel.accountNeedsLogin -> {
                    Text(
                        if (viewModel.accountNeedsLogin) "Нужно войти в личный кабинет заново"
                        else "Войдите в личный кабинет, чтобы получить параметры доступа к VPN",
                    )
                    Button(onClick = signIn) { Text("Войти") }
                }
                viewModel.accountNoPackages -> Text("В аккаунте нет активных пакетов")
            }

            val info = viewModel.accountInfo
            val selected = viewModel.selectedPackage
            info?.balance?.let { Text("Баланс: $it") }
            for (pkg in info?.packages.orEmpty().sortedForDisplay()) {
                Card(Modifier.fillMaxWidth().clickable { viewModel.selectPackage(pkg.key) }) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                        RadioButton(selected = pkg.key == selected?.key, onClick = { viewModel.selectPackage(pkg.key) })
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(pkg.plan ?: "Пакет", style = MaterialTheme.typography.titleSmall)
                            pkg.orderNumber?.let { Text("Заказ №$it", style = MaterialTheme.typography.bodySmall) }
                            pkg.server?.let { Text("Сервер: $it", style = MaterialTheme.typography.bodySmall) }
                            if (pkg.protocols.isNotEmpty()) Text("Протоколы: ${pkg.protocols.joinToString()}", style = MaterialTheme.typography.bodySmall)
                            pkg.username?.let { Text("Пользователь: $it", style = MaterialTheme.typography.bodySmall) }
                            pkg.status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                            Text(expiryLabel(pkg.daysLeft, pkg.expiresText), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            if (info != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { message = viewModel.applyAccountToL2tp() ?: "Профиль L2TP обновлён" }) { Text("В L2TP") }
                    Button(onClick = { message = viewModel.applyAccountToSstp() ?: "Профиль SSTP обновлён" }) { Text("В SSTP") }
                }
            }
            message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            if (viewModel.accountLinked) {
                OutlinedButton(onClick = { viewModel.logoutAccount(); message = null }) { Text("Выйти из аккаунта") }
            }
        }
    }
}
