/*
 * Shows a switch row for CallSettingsViewModel.setNoiseSuppress: the checked state comes from a
 * Boolean State and each toggle is forwarded unchanged.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class NoiseSuppressItem(
    private val noiseSuppressDelegate: State<Boolean>,
    private val viewModel: CallSettingsViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Because the state value is read during composition, a change pushed by the view model
        // redraws the switch.
        SettingsToggleRow(
            title = "\u0428\u0443\u043c\u043e\u043f\u043e\u0434\u0430\u0432\u043b\u0435\u043d\u0438\u0435",
            subtitle = "\u0423\u0431\u0438\u0440\u0430\u0442\u044c \u0444\u043e\u043d\u043e\u0432\u044b\u0439 \u0448\u0443\u043c",
            checked = noiseSuppressDelegate.value,
            onCheckedChange = { viewModel.setNoiseSuppress(it) }
        )
    }
}
