/*
 * Sets up the app's entry screen. On creation it shows the splash screen, enables edge-to-edge
 * drawing, asks for notification permission when needed, schedules the expiry reminder, and then
 * shows the RPRoot composable. The permission launcher is a field because it must be registered
 * before the activity starts.
 */
package ru.valrorix.rpmobile

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import ru.valrorix.rpmobile.data.ExpiryReminder

class MainActivity : ComponentActivity() {

    private val notificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate so the splash theme is applied.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        askForNotifications()
        ExpiryReminder.schedule(applicationContext)
        setContent { RPRoot() }
    }

    private fun askForNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU) on, so older
        // versions return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        // runCatching discards any exception thrown by launch, so startup continues either way.
        runCatching { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) }
    }
}
