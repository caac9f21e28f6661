/*
 * Hands the current preset key to PresetsBlock and sends any picked preset to applyPreset on the
 * view model.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PresetItem(
    private val preset: State<String>,
    private val viewModel: CallSettingsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PresetsBlock(preset = preset.value, onPick = { viewModel.applyPreset(it) })
    }
}
