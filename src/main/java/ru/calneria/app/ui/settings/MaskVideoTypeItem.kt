/*
 * Shows a switch row bound to a Boolean State, with fixed title and subtitle text, and sends each
 * toggle to CallSettingsViewModel.setMaskVideoType.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class MaskVideoTypeItem(
    private val maskVideoTypeDelegate: State<Boolean>,
    private val viewModel: CallSettingsViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The state is read inside this composable, so the switch redraws whenever the view model
        // changes it; the new value from the switch is passed straight through without checks.
        SettingsToggleRow(
            title = "\u041c\u0430\u0441\u043a\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0432\u0438\u0434\u0435\u043e-\u0437\u0432\u043e\u043d\u043e\u043a \u043f\u043e\u0434 \u0437\u0432\u043e\u043d\u043e\u043a",
            subtitle = "\u0412\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0432\u0438\u0434\u0435\u043e-\u0437\u0432\u043e\u043d\u043e\u043a \u043f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c \u043a\u0430\u043a \u043e\u0431\u044b\u0447\u043d\u044b\u0439",
            checked = maskVideoTypeDelegate.value,
            onCheckedChange = { viewModel.setMaskVideoType(it) }
        )
    }
}
