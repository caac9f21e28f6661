/*
 * Shows a switch row whose checked value is read from a Boolean State and whose changes are sent
 * to CallSettingsViewModel.setShowOnLockscreen.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ShowOnLockscreenItem(
    private val showOnLockscreenDelegate: State<Boolean>,
    private val viewModel: CallSettingsViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading the state here subscribes the item, so a new value from the view model redraws
        // the switch; the row itself stores nothing.
        SettingsToggleRow(
            title = "\u041f\u043e\u043a\u0430\u0437\u044b\u0432\u0430\u0442\u044c \u043d\u0430 \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u043e\u043c \u044d\u043a\u0440\u0430\u043d\u0435",
            subtitle = "\u041e\u0442\u043e\u0431\u0440\u0430\u0436\u0430\u0442\u044c \u0432\u0445\u043e\u0434\u044f\u0449\u0438\u0439 \u0437\u0432\u043e\u043d\u043e\u043a \u043f\u043e\u0432\u0435\u0440\u0445 lock-screen",
            checked = showOnLockscreenDelegate.value,
            onCheckedChange = { viewModel.setShowOnLockscreen(it) }
        )
    }
}
