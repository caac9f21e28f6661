/*
 * Holds a label string and, when invoked with a RowScope from a row-style content slot, draws it
 * as Text.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ButtonLabel(private val name: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(name)
    }
}
