/*
 * A suspending action that asks the view model to resolve domains. It then copies the resulting
 * IPs to the clipboard or shows an error.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import kotlinx.coroutines.CoroutineScope

import ru.valrorix.rpmobile.ui.VpnViewModel

internal class ResolveDomainsAction(
    private val viewModel: VpnViewModel,
    private val clipboard: ClipboardManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val resolution = viewModel.resolveDomains()
        if (resolution.ips.isEmpty()) {
            viewModel.showError("Не удалось определить IP адреса доменов")
        } else {
            clipboard.setText(AnnotatedString(resolution.ips.joinToString(", ")))
        }
    }
}
