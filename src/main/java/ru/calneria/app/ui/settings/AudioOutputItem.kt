/*
 * Shows a single-choice settings row built from a fixed list of two options, and hands each choice
 * to CallSettingsViewModel.setAudioOutput.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class AudioOutputItem(
    private val audioOutputDelegate: State<String>,
    private val viewModel: CallSettingsViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val options: List<Pair<String, String>> = listOf(
            "earpiece" to "\u0421\u043b\u0443\u0445\u043e\u0432\u043e\u0439",
            "speaker" to "\u0414\u0438\u043d\u0430\u043c\u0438\u043a"
        )
        // Reading State.value here subscribes this composable, so when the view model updates the
        // state the row recomposes with the new choice.
        val current = audioOutputDelegate.value
        RadioRow(
            title = "\u0412\u044b\u0432\u043e\u0434 \u043f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e",
            options = options,
            current = current,
            onChange = { viewModel.setAudioOutput(it) }
        )
    }
}
