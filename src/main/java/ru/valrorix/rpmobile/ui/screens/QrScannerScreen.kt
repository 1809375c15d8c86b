package ru.valrorix.rpmobile.ui.screens

import android.content.ActivityNotFoundException
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

/** The scanner as the app's routes open it: back leaves, a read code is handed to onScanned. */
@Composable
fun QrScannerScreen(
    onBack: () -> Unit,
    onScanned: (String) -> Unit,
) = QrScannerScreen(
    onClose = onBack,
    onScanned = onScanned,
    title = "Сканирование QR-кода",
    hint = "Наведите камеру на QR-код так, чтобы он целиком попал в кадр",
)

/**
 * Reads a QR code with the camera: the system camera app takes a picture, which is decoded here,
 * and the code's text goes to onScanned. The camera opens by itself when the screen appears; a
 * picture without a readable code, or a cancelled camera, leaves the screen open to try again.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QrScannerScreen(
    onClose: () -> Unit,
    onScanned: (String) -> Unit,
    title: String,
    hint: String,
) {
    var message by rememberSaveable { mutableStateOf<String?>(null) }
    // Saveable, so coming back from the camera app (even into a recreated activity) does not open
    // the camera again.
    var opened by rememberSaveable { mutableStateOf(false) }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { picture ->
        if (picture == null) {
            message = "Снимок не сделан"
            return@rememberLauncherForActivityResult
        }
        val text = decodeQr(picture)
        if (text == null) message = "QR-код не найден на снимке — попробуйте ещё раз" else onScanned(text)
    }
    fun openCamera() {
        message = null
        try {
            camera.launch(null)
        } catch (_: ActivityNotFoundException) {
            message = "На устройстве нет приложения камеры"
        }
    }
    LaunchedEffect(Unit) {
        if (!opened) {
            opened = true
            openCamera()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Назад") } },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            Icon(Icons.Outlined.QrCodeScanner, contentDescription = null, modifier = Modifier.size(96.dp))
            Text(hint, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
            message?.let {
                Text(it, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = { openCamera() }, modifier = Modifier.fillMaxWidth()) { Text("Сделать снимок") }
        }
    }
}

/** The text of the QR code in the picture, or null when none can be read. */
private fun decodeQr(picture: Bitmap): String? {
    val pixels = IntArray(picture.width * picture.height)
    picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
    val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels)))
    val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )
    return runCatching { MultiFormatReader().decode(bitmap, hints).text }.getOrNull()
}
