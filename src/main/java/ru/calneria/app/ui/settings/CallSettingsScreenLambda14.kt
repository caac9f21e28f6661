/*
 * Renders the notifications section header, with a LazyItemScope receiver so it can be passed
 * directly as a lazy-list item's content.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val notificationsHeader: @Composable LazyItemScope.() -> Unit =
    {
        SectionHeader("Уведомления")
    }
