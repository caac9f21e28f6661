/*
 * Shows one settings toggle for adapting to the network inside a lazy list item. It reads the
 * current flag from the held State and passes every switch change to the view model.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class AutoAdaptItem(
    private val autoAdapt: State<Boolean>,
    private val viewModel: CallSettingsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The switch shows autoAdapt's current value, and Compose redraws the row when that State
        // changes.
        SettingsToggleRow(
            title = "Автоадаптация к сети",
            subtitle = "Понижать качество при слабом канале",
            checked = autoAdapt.value,
            onCheckedChange = { viewModel.setAutoAdapt(it) },
        )
    }
}
