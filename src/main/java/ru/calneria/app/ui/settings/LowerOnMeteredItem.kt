/*
 * Shows a toggle that lowers quality on mobile data. It mirrors the lowerOnMetered State and sends
 * each switch change to setLowerOnMetered on the view model.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class LowerOnMeteredItem(
    private val lowerOnMetered: State<Boolean>,
    private val viewModel: CallSettingsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsToggleRow(
            title = "Снижать качество в мобильной сети",
            subtitle = "Автоматически переключать на «На природе · эконом» при мобильном интернете",
            checked = lowerOnMetered.value,
            onCheckedChange = { viewModel.setLowerOnMetered(it) },
        )
    }
}
