/*
 * Shows a switch row whose checked state mirrors a Boolean State and whose toggles go to
 * CallSettingsViewModel.setEchoCancel.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class EchoCancelItem(
    private val echoCancelDelegate: State<Boolean>,
    private val viewModel: CallSettingsViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // checked is taken from the state at each recomposition, so the shown value follows the
        // view model's state.
        SettingsToggleRow(
            title = "\u0423\u0431\u0438\u0440\u0430\u0442\u044c \u044d\u0445\u043e",
            subtitle = "\u041f\u043e\u0434\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u044d\u0445\u043e \u043e\u0442 \u0434\u0438\u043d\u0430\u043c\u0438\u043a\u0430",
            checked = echoCancelDelegate.value,
            onCheckedChange = { viewModel.setEchoCancel(it) }
        )
    }
}
