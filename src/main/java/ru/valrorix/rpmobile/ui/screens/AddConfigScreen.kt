package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import ru.valrorix.rpmobile.ui.VpnViewModel

/**
 * Adds a WireGuard profile from the text of a .conf file, pasted or typed, or read from a QR code.
 * onScanQr only leaves the screen; the scanned text comes back through the view model and fills the
 * field. A profile that is added closes the screen; a refused one shows the view model's error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddConfigScreen(
    viewModel: VpnViewModel,
    onBack: () -> Unit,
    onScanQr: () -> Unit,
) {
    // Saveable, so the text survives the trip to the scanner and back.
    var text by rememberSaveable { mutableStateOf("") }

    // Read-once: a scan fills the field a single time, replacing what was there. An error left by
    // another screen is cleared on the way in.
    LaunchedEffect(viewModel.scannedText) {
        viewModel.clearError()
        viewModel.consumeScannedText()?.let { text = it }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Новая конфигурация") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") } },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                "Вставьте текст .conf, выданный сервером WireGuard, или отсканируйте его QR-код",
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Конфигурация WireGuard") },
                placeholder = { Text("[Interface]\nPrivateKey = …\n\n[Peer]\n…") },
                textStyle = TextStyle(fontFamily = FontFamily.Monospace),
                isError = viewModel.error != null,
                modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp),
            )
            viewModel.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            OutlinedButton(onClick = onScanQr, modifier = Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.QrCodeScanner, contentDescription = null)
                Text("Сканировать QR-код", modifier = Modifier.padding(start = 8.dp))
            }
            Button(
                onClick = { if (viewModel.addProfile(text)) onBack() },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Добавить") }
        }
    }
}
