/*
 * Input area of the add-endpoint dialog: a single-line URL field, a fixed hint and, when one is
 * set, the error text. It writes to the same URL and error states that the confirm button reads
 * and fills, so a rejected URL's message shows here until the user types again.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

@Composable
internal fun SpeedTestEndpointField(
    newEndpointUrl: MutableState<String>,
    addEndpointError: MutableState<String?>,
    label: @Composable () -> Unit,
    placeholder: @Composable () -> Unit,
) {
  Column {
    OutlinedTextField(
        value = newEndpointUrl.value,
        // Editing the URL clears the previous error.
        onValueChange = {
          newEndpointUrl.value = it
          addEndpointError.value = null
        },
        label = label,
        placeholder = placeholder,
        isError = addEndpointError.value != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        singleLine = true)
    Spacer(Modifier.height(8.dp))
    // The hint says, in Russian, that an HTTPS link to a file is required and that ping and speed
    // are measured to its host.
    Text(
        "Нужна HTTPS-ссылка на файл. Пинг и скорость измеряются до её хоста.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall)
    // The value is copied to a local so Kotlin can smart-cast it to non-null, which it cannot do
    // on the state's value property.
    val error = addEndpointError.value
    if (error != null) {
      Text(error,
          color = MaterialTheme.colorScheme.error,
          style = MaterialTheme.typography.bodySmall)
    }
  }
}
