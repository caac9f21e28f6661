/*
 * Shows a radio group for picking the default camera. The current key comes from State, and the
 * new choice goes to setDefaultCamera.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import kotlin.collections.listOf

internal class DefaultCameraItem(
    private val defaultCamera: State<String>,
    private val viewModel: CallSettingsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        RadioRow(
            title = "Камера по умолчанию",
            options = listOf(
                "front" to "Фронтальная",
                "back" to "Тыловая",
            ),
            current = defaultCamera.value,
            onChange = { viewModel.setDefaultCamera(it) },
        )
    }
}
