/*
 * Builds a lazy-list item showing EmptyState, passing favorites as true only when the filter
 * currently equals FAVORITES.
 */
package ru.valrorix.rpmobile.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private fun emptyServersItem(
    filter: MutableState<ServerFilter>,
): @Composable LazyItemScope.() -> Unit = {
        EmptyState(favorites = filter.value == ServerFilter.FAVORITES)
    }
