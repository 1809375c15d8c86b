/*
 * Draws one row of an app list. Tapping the row or its checkbox adds or removes the app's package
 * name in a shared selection list. Each toggle writes a new list back to that shared state, so the
 * change is visible to every row that reads it.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import ru.valrorix.rpmobile.data.InstalledApp

/**
 * Implements the composable item-content function type over the lazy item scope and an index, so
 * an instance can go wherever such a lambda is expected.
 */
internal class AppItemContent(
    private val items: List<InstalledApp>,
    private val selectedApps: MutableState<List<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val app = items[index]
        val isSelected = selectedApps.value.contains(app.packageName)

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The tap uses isSelected as read in this composition, so a tap flips the
                    // state: a selected app is removed and an unselected one is added.
                    selectedApps.value = if (isSelected) {
                        selectedApps.value - app.packageName
                    } else {
                        selectedApps.value + app.packageName
                    }
                },
        ) {
            // Unlike the row click, this follows the checked value the checkbox passes in.
            Checkbox(
                checked = isSelected,
                onCheckedChange = { checked ->
                    selectedApps.value = if (checked) {
                        selectedApps.value + app.packageName
                    } else {
                        selectedApps.value - app.packageName
                    }
                },
            )
            // weight(1f) gives the text column the width left after the checkbox, so the label and
            // package name are each cut to one ellipsized line.
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = app.label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = app.packageName,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
