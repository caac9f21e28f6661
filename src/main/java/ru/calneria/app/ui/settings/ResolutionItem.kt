/*
 * Builds the resolution dropdown from a stored String key and four fixed options, and sends the
 * chosen key to setResolution.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import kotlin.collections.listOf

internal class ResolutionItem(
    private val resolution: State<String>,
    private val viewModel: CallSettingsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DropdownRow(
            label = "Разрешение",
            selected = resolutionLabel(resolution.value),
            options = listOf(
                "360p" to "360p (низкое)",
                "480p" to "480p (стандартное)",
                "720p" to "720p (HD)",
                "1080p" to "1080p (Full HD)",
            ),
            current = resolution.value,
            onSelect = { viewModel.setResolution(it) },
        )
    }
}
