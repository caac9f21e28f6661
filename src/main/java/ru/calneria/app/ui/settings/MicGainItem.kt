/*
 * Feeds the Int state into MicGainRow and forwards each new value to
 * CallSettingsViewModel.setMicGain unchanged; no range is enforced here.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class MicGainItem(
    private val micGainDelegate: State<Int>,
    private val viewModel: CallSettingsViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        MicGainRow(
            current = micGainDelegate.value,
            onChange = { viewModel.setMicGain(it) }
        )
    }
}
