/*
 * Wraps NotificationCategoriesBlock as a list item, handing it the Context captured at
 * construction rather than reading one during composition.
 */
package ru.calneria.app.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class NotificationCategoriesItem(
    private val context: Context
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        NotificationCategoriesBlock(context)
    }
}
