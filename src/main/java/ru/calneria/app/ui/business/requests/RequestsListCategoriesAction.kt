/*
 * Supplies a category-icon button as a composable with a RowScope receiver, so it can only be
 * called where a row scope is available.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class RequestsListCategoriesAction(private val onOpenCategories: () -> Unit) {
    /** @noinspection unused */
    @Composable
    operator fun RowScope.invoke() {
        // Each click calls onOpenCategories, which decides what opens.
        IconButton(onClick = onOpenCategories) {
                Icon(Icons.Filled.Category, contentDescription = "")
            }
    }
}
