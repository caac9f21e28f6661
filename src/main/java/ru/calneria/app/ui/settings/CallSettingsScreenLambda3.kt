/*
 * Renders the sound section header as a lazy-list item by passing its fixed label to
 * SectionHeader.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val soundHeader: @Composable LazyItemScope.() -> Unit =
    {
        SectionHeader("Звук")
    }
