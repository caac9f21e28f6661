/*
 * Builds the frame rate dropdown. The rate is kept as an Int in State, but the dropdown works with
 * String keys.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import kotlin.collections.listOf

internal class FpsItem(
    private val fps: State<Int>,
    private val viewModel: CallSettingsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DropdownRow(
            label = "Плавность (кадр/сек)",
            selected = "${fps.value} кадр/сек",
            options = listOf(
                "15" to "15 кадр/сек",
                "30" to "30 кадр/сек",
                "60" to "60 кадр/сек",
            ),
            current = fps.value.toString(),
            onSelect = { viewModel.setFps(it.toInt()) },
        )
    }
}
