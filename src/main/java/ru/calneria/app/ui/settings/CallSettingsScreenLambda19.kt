/*
 * Draws one lazy-list item that holds a horizontal divider, padded 16 dp horizontally and 8 dp
 * vertically. The padding matches the other numbered section dividers.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val sectionDivider19: @Composable LazyItemScope.() -> Unit =
    {
        HorizontalDivider(
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
    }
