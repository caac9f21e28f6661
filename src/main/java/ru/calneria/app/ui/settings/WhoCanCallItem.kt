/*
 * Shows a single-choice row with three fixed keys, "everyone", "contacts" and "nobody", and sends
 * the picked one to CallSettingsViewModel.setWhoCanCall.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class WhoCanCallItem(
    private val whoCanCallDelegate: State<String>,
    private val viewModel: CallSettingsViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val options: List<Pair<String, String>> = listOf(
            "everyone" to "\u0412\u0441\u0435",
            "contacts" to "\u0422\u043e\u043b\u044c\u043a\u043e \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b",
            "nobody" to "\u041d\u0438\u043a\u0442\u043e"
        )
        // The current key comes from the state and is re-read on recomposition; a stored value
        // outside the three keys is passed to RadioRow unchanged.
        val current = whoCanCallDelegate.value
        RadioRow(
            title = "\u041a\u0442\u043e \u043c\u043e\u0436\u0435\u0442 \u0437\u0432\u043e\u043d\u0438\u0442\u044c",
            options = options,
            current = current,
            onChange = { viewModel.setWhoCanCall(it) }
        )
    }
}
