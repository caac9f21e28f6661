package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

internal class MicGainItem(
    private val micGainDelegate: State<Int>,
    private val viewModel: CallSettingsViewModel
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        // Inputs unchanged since the last composition: skip
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // micGainDelegate is read during composition, so a new value recomposes this item;
            // changes from the row go only to viewModel.setMicGain.
            MicGainRow(
                current = micGainDelegate.value,
                onChange = { viewModel.setMicGain(it) }
            )
        }
    }
}
