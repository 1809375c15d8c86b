/*
 * Lets the user export the app's backup, protected by a passphrase, to a file or a QR code, and
 * import one from a file or a scanned QR. The screen keeps local state: pending bytes for each
 * direction, the open dialog's action, the typed passphrase and confirmation, a status message and
 * the QR image. Export buttons open the passphrase dialog. Import comes from the document picker
 * or from viewModel.backupQrResult, and both fill pendingImport and open the same IMPORT_FILE
 * dialog. Confirming the dialog calls exportBackup or importBackup on the view model. For file
 * export it then hands the bytes to the create-document launcher, whose callback writes them.
 */
package ru.valrorix.rpmobile.ui.screens

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import ru.valrorix.rpmobile.ui.VpnViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * With showTopBar false there is no back control on this screen, since onBack is used only in the
 * app bar. onScanQr only leaves the screen; the scanned text comes back through
 * viewModel.backupQrResult.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupScreen(
    viewModel: VpnViewModel,
    onBack: () -> Unit,
    onScanQr: () -> Unit,
    showTopBar: Boolean = true,
) {
    val context = LocalContext.current
    // Holds the last status or error text, shown under the buttons. It is never reset to null,
    // only replaced by the next message.
    var message by remember { mutableStateOf<String?>(null) }
    // Names the passphrase dialog that is open, or is null for none. Every path that opens or
    // closes the dialog also empties passphrase and confirm, so a password never carries over to
    // the next dialog.
    var action by remember { mutableStateOf<BackupAction?>(null) }
    var passphrase by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Holds the encrypted export between the dialog's OK and the create-document callback, because
    // that launcher returns only a Uri. Saved with the screen's state, so it outlives the activity
    // being recreated while the picker is open.
    var pendingExport by rememberSaveable { mutableStateOf<ByteArray?>(null) }
    // Holds backup bytes read from a file or decoded from a QR while they wait for the passphrase.
    var pendingImport by remember { mutableStateOf<ByteArray?>(null) }
    // The QR dialog is shown while this is non-null.
    var qrBitmap by remember { mutableStateOf<ImageBitmap?>(null) }

    // Runs each time the scanned text changes. Clearing the field consumes it, so the next run
    // keyed on that change sees null and returns at once, and a scan is not imported twice.
    LaunchedEffect(viewModel.backupQrResult) {
        val encoded = viewModel.backupQrResult ?: return@LaunchedEffect
        viewModel.backupQrResult = null
        // Base64.decode throws on malformed input. runCatching turns that into null, and null
        // leads to the error message.
        val bytes = runCatching { Base64.decode(encoded, Base64.NO_WRAP) }.getOrNull()
        if (bytes == null) {
            message = "Некорректный QR-код резервной копии"
        } else {
            pendingImport = bytes
            passphrase = ""
            confirm = ""
            action = BackupAction.IMPORT_FILE
        }
    }

    // The callback runs after the user picks where to save. A cancelled picker gives a null uri
    // and writes nothing.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // pendingExport was set just before launch. If it is null, an empty file is written
        // instead.
        val bytes = pendingExport
        // A null output stream gives false, and so does any thrown exception, so both lead to the
        // failure message.
        val saved = runCatching {
            context.contentResolver.openOutputStream(uri)?.use { it.write(bytes ?: byteArrayOf()) } != null
        }.getOrDefault(false)
        message = if (saved) {
            "Резервная копия сохранена"
        } else {
            "Не удалось сохранить файл"
        }
        // Cleared after success and after failure. A cancelled picker returns early and leaves the
        // bytes until the next export overwrites them.
        pendingExport = null
    }

    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // readBytes loads the whole file into memory. A null stream and an exception both become
        // null.
        val bytes = runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
        if (bytes == null) {
            message = "Не удалось прочитать файл"
        } else {
            // Follows the same route as a scanned QR. The bytes wait here until the passphrase
            // dialog is confirmed.
            pendingImport = bytes
            passphrase = ""
            confirm = ""
            action = BackupAction.IMPORT_FILE
        }
    }

    Scaffold(
        topBar = {
            if (showTopBar) {
                TopAppBar(
                    title = { Text(BackupScreenStrings.TITLE) },
                    navigationIcon = { TextButton(onClick = onBack) { Text(BackupScreenStrings.BACK) } },
                )
            }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
            ) { Text(BackupScreenStrings.INFO) }
            Button(
                onClick = {
                    action = BackupAction.EXPORT_FILE
                    passphrase = ""
                    confirm = ""
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(BackupScreenStrings.EXPORT_FILE) }
            OutlinedButton(
                onClick = {
                    action = BackupAction.EXPORT_QR
                    passphrase = ""
                    confirm = ""
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(BackupScreenStrings.EXPORT_QR) }
            OutlinedButton(
                onClick = { importLauncher.launch(arrayOf("*/*")) },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(BackupScreenStrings.IMPORT_FILE) }
            OutlinedButton(
                onClick = onScanQr,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(BackupScreenStrings.SCAN_QR) }
            message?.let {
                Text(
                    it,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // A single dialog serves all three actions. Import asks for the passphrase once, and the two
    // exports also ask for a confirmation.
    action?.let { selected ->
        AlertDialog(
            onDismissRequest = {
                action = null
                passphrase = ""
                confirm = ""
            },
            title = { Text(if (selected == BackupAction.IMPORT_FILE) "Пароль резервной копии" else "Задайте пароль") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = passphrase,
                        onValueChange = { passphrase = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(BackupScreenStrings.PASSPHRASE) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                    // For exports, a mistyped passphrase is caught by comparing it with this
                    // second field before the backup is made.
                    if (selected != BackupAction.IMPORT_FILE) {
                        OutlinedTextField(
                            value = confirm,
                            onValueChange = { confirm = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(BackupScreenStrings.CONFIRM) },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                        )
                    }
                }
            },
            confirmButton = {
                Button(onClick = {
                    if (passphrase.isEmpty()) {
                        // A failed check returns before action is cleared, so the dialog stays
                        // open with its text, and the message appears on the screen behind it.
                        message = "Введите пароль"
                        return@Button
                    }
                    if (selected != BackupAction.IMPORT_FILE && passphrase != confirm) {
                        // This runs only for exports, because import never shows the confirm
                        // field.
                        message = "Пароли не совпадают"
                        return@Button
                    }
                    when (selected) {
                        BackupAction.EXPORT_FILE -> {
                            pendingExport = viewModel.exportBackup(passphrase)
                            // Locale.US keeps the digits ASCII on any device locale. The name has
                            // minute resolution, so two exports in the same minute propose the
                            // same name.
                            val date = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
                            // The name is only a suggestion the user can change. Writing happens
                            // later, in exportLauncher's callback.
                            exportLauncher.launch("RPmobile-backup-$date.rpmobile")
                        }
                        BackupAction.EXPORT_QR -> {
                            // NO_WRAP keeps the text on one line, which matches the NO_WRAP decode
                            // applied to scanned results.
                            val encoded = Base64.encodeToString(viewModel.exportBackup(passphrase), Base64.NO_WRAP)
                            // Text longer than 1800 characters is refused and not encoded. Base64
                            // turns every 3 bytes into 4 characters, so at most 1350 backup bytes
                            // fit.
                            if (encoded.length > 1800) {
                                message = "Резервная копия слишком велика для QR-кода. Используйте экспорт в файл."
                            } else {
                                // generateQrBitmap can throw WriterException. Any failure becomes
                                // null, which keeps the QR dialog closed and sets the error text.
                                qrBitmap = runCatching { generateQrBitmap(encoded).asImageBitmap() }.getOrNull()
                                if (qrBitmap == null) message = "Не удалось сформировать QR-код"
                            }
                        }
                        BackupAction.IMPORT_FILE -> {
                            val bytes = pendingImport
                            message = if (bytes == null) {
                                "Нет данных для импорта"
                            } else {
                                // importBackup is treated as returning null on success and error
                                // text otherwise. The Elvis shows the success text only for null.
                                // pendingImport is not cleared here.
                                viewModel.importBackup(bytes, passphrase) ?: "Настройки импортированы"
                            }
                        }
                    }
                    action = null
                    passphrase = ""
                    confirm = ""
                }) { Text(BackupScreenStrings.OK) }
            },
            dismissButton = {
                TextButton(onClick = {
                    action = null
                    passphrase = ""
                    confirm = ""
                }) { Text(BackupScreenStrings.CANCEL) }
            },
        )
    }

    // This dialog appears after the passphrase dialog closes, because the same click sets qrBitmap
    // and then clears action.
    qrBitmap?.let { bitmap ->
        AlertDialog(
            onDismissRequest = { qrBitmap = null },
            confirmButton = {
                TextButton(onClick = { qrBitmap = null }) { Text(BackupScreenStrings.OK) }
            },
            title = { Text(BackupScreenStrings.QR_TITLE) },
            text = {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The 512 px bitmap is drawn at 280 dp, so the image is scaled to the screen
                    // density.
                    Image(
                        bitmap = bitmap,
                        contentDescription = "QR-код резервной копии",
                        modifier = Modifier.size(280.dp),
                    )
                    Text(
                        "Отсканируйте на другом устройстве (Импорт по QR-коду).",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
        )
    }
}

@Throws(WriterException::class)
private fun generateQrBitmap(content: String): Bitmap {
    // The writer scales the code up to fill this square, and the loops below read that many
    // entries in each direction.
    val size = 512
    // Sets a one-module quiet zone instead of the writer's default, which leaves more of the 512
    // px for the code itself.
    val hints = mapOf(EncodeHintType.MARGIN to 1)
    val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    for (x in 0 until size) {
        for (y in 0 until size) {
            // BitMatrix is indexed by (x, y), the same order as setPixel. A render makes 512 × 512
            // = 262,144 single-pixel calls.
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }
    return bitmap
}
