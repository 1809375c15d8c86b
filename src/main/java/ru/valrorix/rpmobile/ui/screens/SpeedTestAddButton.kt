/*
 * Confirm button for the add-endpoint dialog. It shares the URL, visibility and error states with
 * the other dialog pieces through the MutableState arguments the caller passes in.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.valrorix.rpmobile.ui.VpnViewModel

@Composable
internal fun SpeedTestAddButton(
    viewModel: VpnViewModel,
    newEndpointUrl: MutableState<String>,
    addEndpointDialog: MutableState<Boolean>,
    addEndpointError: MutableState<String?>,
    content: @Composable RowScope.() -> Unit,
) {
  // A failed add leaves the dialog open and the typed URL intact, so the user can correct it.
  TextButton(onClick = {
    // addSpeedEndpoint returns an error message, or null when the endpoint was added.
    val err = viewModel.addSpeedEndpoint(newEndpointUrl.value)
    if (err == null) addEndpointDialog.value = false else addEndpointError.value = err
  }, content = content)
}
