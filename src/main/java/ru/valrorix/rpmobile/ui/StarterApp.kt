/*
 * Builds the app's navigation: one NavHost with string routes and a bottom bar of four tabs, all
 * shown inside a Scaffold. A single VpnViewModel is created here and passed to every screen that
 * takes one, so screens share state through it rather than through navigation arguments. The
 * saveable vpnTab integer carries the selected VPN tab between the home screen, the VPN screen and
 * later visits to it. The two QR scanner routes hand their result to the view model, then pop back
 * to the screen that opened them.
 */
package ru.valrorix.rpmobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import ru.valrorix.rpmobile.ui.screens.AccountScreen
import ru.valrorix.rpmobile.ui.screens.AddConfigScreen
import ru.valrorix.rpmobile.ui.screens.BackupScreen
import ru.valrorix.rpmobile.ui.screens.HomeScreen
import ru.valrorix.rpmobile.ui.screens.QrScannerScreen
import ru.valrorix.rpmobile.ui.screens.ServersScreen
import ru.valrorix.rpmobile.ui.screens.SettingsScreen
import ru.valrorix.rpmobile.ui.screens.ShareScreen
import ru.valrorix.rpmobile.ui.screens.SplitTunnelScreen
import ru.valrorix.rpmobile.ui.screens.SpeedTestScreen
import ru.valrorix.rpmobile.ui.screens.UpdateScreen
import ru.valrorix.rpmobile.ui.screens.VpnScreen

@Composable
fun StarterApp() {
    val navController = rememberNavController()
    // Created outside any composable destination, so it is scoped to the host's
    // ViewModelStoreOwner and every route gets the same instance.
    val viewModel: VpnViewModel = viewModel()
    // Survives configuration changes and process recreation; written by HomeScreen's onShowLog and
    // VpnScreen's onTabChanged, and read as VpnScreen's initialTab.
    var vpnTab by rememberSaveable { mutableIntStateOf(0) }
    // Observing the back stack as state recomposes on each navigation, which updates bar
    // visibility and tab selection; before the graph is set route is null, which is not in the
    // list, so the bar stays hidden.
    val currentEntry by navController.currentBackStackEntryAsState()
    val route = currentEntry?.destination?.route

    Scaffold(
        bottomBar = {
            if (route in listOf("home", "servers", "speed", "settings", "vpn", "split", "backup", "update", "share")) {
                NavigationBar {
                    NavigationBarItem(
                        selected = route == "home",
                        onClick = { navController.navigate("home") {
                            // Pops everything above home so tab switches never pile up: home →
                            // servers → speed leaves the stack as home, speed, and Back goes to
                            // home. launchSingleTop stops a second copy when the tab is already on
                            // top.
                            popUpTo("home")
                            launchSingleTop = true
                        } },
                        icon = { Icon(Icons.Filled.Home, contentDescription = "Home") },
                        label = { Text("Home") },
                    )
                    NavigationBarItem(
                        selected = route == "servers",
                        onClick = { navController.navigate("servers") {
                            popUpTo("home")
                            launchSingleTop = true
                        } },
                        icon = { Icon(Icons.Filled.Public, contentDescription = "Servers") },
                        label = { Text("Servers") },
                    )
                    NavigationBarItem(
                        selected = route == "speed",
                        onClick = { navController.navigate("speed") {
                            popUpTo("home")
                            launchSingleTop = true
                        } },
                        icon = { Icon(Icons.Filled.Speed, contentDescription = "Speed") },
                        label = { Text("Speed") },
                    )
                    NavigationBarItem(
                        selected = route == "settings",
                        onClick = { navController.navigate("settings") {
                            popUpTo("home")
                            launchSingleTop = true
                        } },
                        icon = { Icon(Icons.Filled.Settings, contentDescription = "Settings") },
                        label = { Text("Settings") },
                    )
                }
            }
        }
    ) { innerPadding ->
        NavHost(navController = navController, startDestination = "home", modifier = Modifier.padding(innerPadding)) {
            composable("home") {
                // Start destination, so the popUpTo("home") target is always on the stack.
                HomeScreen(
                    viewModel = viewModel,
                    onShowLog = { tab ->
                        vpnTab = tab
                        navController.navigate("vpn") { popUpTo("home"); launchSingleTop = true }
                    },
                    onNavigateToAdd = { navController.navigate("add") },
                    onNavigateToAccount = { navController.navigate("account") },
                )
            }
            composable("servers") {
                ServersScreen(viewModel = viewModel)
            }
            composable("speed") {
                SpeedTestScreen(viewModel = viewModel)
            }
            composable("settings") {
                SettingsScreen(
                    viewModel = viewModel,
                    onNavigateToVpn = { navController.navigate("vpn") { popUpTo("home"); launchSingleTop = true } },
                    onNavigateToSplit = { navController.navigate("split") { popUpTo("home"); launchSingleTop = true } },
                    onNavigateToShare = { navController.navigate("share") { popUpTo("home"); launchSingleTop = true } },
                    onNavigateToBackup = { navController.navigate("backup") { popUpTo("home"); launchSingleTop = true } },
                    onNavigateToUpdate = { navController.navigate("update") { popUpTo("home"); launchSingleTop = true } },
                    onNavigateToAccount = { navController.navigate("account") },
                )
            }
            composable("account") {
                AccountScreen(
                    viewModel = viewModel,
                    onBack = { navController.popBackStack() },
                )
            }
            composable("vpn") {
                VpnScreen(
                    viewModel = viewModel,
                    onNavigateToAdd = { navController.navigate("add") },
                    initialTab = vpnTab,
                    onTabChanged = { vpnTab = it },
                )
            }
            composable("share") {
                ShareScreen(
                    viewModel = viewModel,
                    onBack = { navController.popBackStack() },
                )
            }
            composable("split") {
                SplitTunnelScreen(viewModel = viewModel)
            }
            composable("backup") {
                BackupScreen(
                    viewModel = viewModel,
                    onBack = { navController.popBackStack() },
                    onScanQr = { navController.navigate("qrbackup") },
                    showTopBar = true,
                )
            }
            // Same scanner as the qr route; only the view model method that receives the scanned
            // code differs.
            composable("qrbackup") {
                QrScannerScreen(
                    onBack = { navController.popBackStack() },
                    onScanned = { code ->
                        viewModel.setBackupQrResult(code)
                        navController.popBackStack()
                    },
                )
            }
            composable("update") {
                UpdateScreen(
                    showTopBar = true,
                    onBack = { navController.popBackStack() },
                )
            }
            composable("add") {
                AddConfigScreen(
                    viewModel = viewModel,
                    onBack = { navController.popBackStack() },
                    onScanQr = { navController.navigate("qr") },
                )
            }
            composable("qr") {
                QrScannerScreen(
                    onBack = { navController.popBackStack() },
                    onScanned = { code ->
                        viewModel.onQrScanned(code)
                        navController.popBackStack()
                    },
                )
            }
        }
    }
}
