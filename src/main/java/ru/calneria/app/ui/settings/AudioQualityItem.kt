/*
 * Shows a single-choice row with two fixed options whose keys, "24khz" and "48khz", are passed to
 * CallSettingsViewModel.setAudioQuality when picked.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class AudioQualityItem(
    private val audioQualityDelegate: State<String>,
    private val viewModel: CallSettingsViewModel
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val options: List<Pair<String, String>> = listOf(
            "24khz" to "\u0421\u0442\u0430\u043d\u0434\u0430\u0440\u0442 24 \u043a\u0413\u0446",
            "48khz" to "\u0412\u044b\u0441\u043e\u043a\u043e\u0435 48 \u043a\u0413\u0446"
        )
        // The state value is read during composition, so an update from the view model redraws the
        // row; a value matching neither key is still passed to RadioRow as is.
        val current = audioQualityDelegate.value
        RadioRow(
            title = "\u041a\u0430\u0447\u0435\u0441\u0442\u0432\u043e \u0437\u0432\u0443\u043a\u0430",
            options = options,
            current = current,
            onChange = { viewModel.setAudioQuality(it) }
        )
    }
}
