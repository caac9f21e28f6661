/*
 * Draws a lazy-list divider item, inset 16 dp at each side and spaced 8 dp above and below. This
 * keeps it visually identical to the other numbered section dividers.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val sectionDivider4: @Composable LazyItemScope.() -> Unit =
    {
        HorizontalDivider(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
