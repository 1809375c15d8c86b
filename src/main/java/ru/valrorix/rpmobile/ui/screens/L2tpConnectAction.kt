/*
 * Wraps the L2TP screen action's six captured values in a function object whose call passes them
 * unchanged and in order to onL2tpAction.
 */
package ru.valrorix.rpmobile.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import ru.valrorix.rpmobile.ui.VpnViewModel

/** Вызывает обработчик действия экрана L2TP с захваченными значениями. */
class L2tpConnectAction(val active: Boolean, val viewModel: VpnViewModel, val start: () -> Any?, val context: Context, val launcher: ManagedActivityResultLauncher<*, *>, val pendingStart: MutableState<*>) : () -> Any? {
    override fun invoke(): Any? {
        // Returns whatever onL2tpAction returns.
        return onL2tpAction(active, viewModel, start, context, launcher, pendingStart)
    }
}
