/*
 * Dismiss button for the add-endpoint dialog. It only hides the dialog, so the typed URL and any
 * error stay in their states unless the caller resets them.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun SpeedTestCancelButton(
    addEndpointDialog: MutableState<Boolean>,
    content: @Composable RowScope.() -> Unit,
) {
  TextButton(onClick = {
    addEndpointDialog.value = false
  }, content = content)
}
