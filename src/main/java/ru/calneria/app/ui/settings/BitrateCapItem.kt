/*
 * Builds the bitrate ceiling dropdown for a lazy list item from a stored String key, three fixed
 * options and the view model setter.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import kotlin.collections.listOf

internal class BitrateCapItem(
    private val bitrateCap: State<String>,
    private val viewModel: CallSettingsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DropdownRow(
            label = "Потолок битрейта",
            selected = bitrateLabel(bitrateCap.value),
            options = listOf(
                "unlimited" to "Без лимита",
                "2mbit" to "2 Мбит/с",
                "500kbit" to "500 Кбит/с",
            ),
            current = bitrateCap.value,
            onSelect = { viewModel.setBitrateCap(it) },
        )
    }
}
