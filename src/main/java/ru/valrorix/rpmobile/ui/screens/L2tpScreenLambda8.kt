package ru.valrorix.rpmobile.ui.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import ru.valrorix.rpmobile.ui.VpnViewModel

/** Вызывает обработчик действия экрана L2TP с захваченными значениями. */
class L2tpScreenLambda8(val flag: Boolean, val model: VpnViewModel, val function: () -> Any?, val context: Context, val launcher: ManagedActivityResultLauncher<*, *>, val state: MutableState<*>) : () -> Any? {
    /**
     * Every value is fixed when this object is built. Each call passes them on unchanged and
     * returns whatever onL2tpAction returns.
     */
    override fun invoke(): Any? {
        return onL2tpAction(flag, model, function, context, launcher, state)
    }
}
