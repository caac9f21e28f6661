/*
 * Shows a switch row bound to a Boolean State and forwards each toggle to
 * CallSettingsViewModel.setPreferRawPcm.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/**
 * Holds the state and view model for the whole life of the item, so the item must be rebuilt if
 * either one is replaced.
 */
internal class PreferRawPcmItem(
    private val preferRawPcmDelegate: State<Boolean>,
    private val viewModel: CallSettingsViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The displayed value is re-read from the state on each recomposition.
        SettingsToggleRow(
            title = "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c raw PCM \u043d\u0430 \u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u043e\u043c \u043a\u0430\u043d\u0430\u043b\u0435",
            subtitle = "\u0411\u0435\u0437 \u0441\u0436\u0430\u0442\u0438\u044f, ~768 \u041a\u0431\u0438\u0442/\u0441. \u0422\u0440\u0435\u0431\u0443\u0435\u0442 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u0443 \u0441\u043e\u0431\u0435\u0441\u0435\u0434\u043d\u0438\u043a\u0430. \u0422\u043e\u043b\u044c\u043a\u043e \u0434\u043b\u044f LAN/Ethernet.",
            checked = preferRawPcmDelegate.value,
            onCheckedChange = { viewModel.setPreferRawPcm(it) }
        )
    }
}
