/*
 * Shows a settings toggle for turning the camera on when a video call is answered. It shows the
 * State value and passes each change to setAutoCamera.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class AutoCameraItem(
    private val autoCamera: State<Boolean>,
    private val viewModel: CallSettingsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsToggleRow(
            title = "Автовключение при звонке",
            subtitle = "Включать камеру при ответе на видео-звонок",
            checked = autoCamera.value,
            onCheckedChange = { viewModel.setAutoCamera(it) },
        )
    }
}
