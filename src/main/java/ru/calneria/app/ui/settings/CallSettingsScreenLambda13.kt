/*
 * Holds the label for a close button, with a RowScope receiver that fits a Material button's
 * content slot.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val closeButtonText: @Composable RowScope.() -> Unit =
    {
        Text("Закрыть")
    }
