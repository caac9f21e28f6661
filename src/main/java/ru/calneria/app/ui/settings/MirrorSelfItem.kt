/*
 * Shows a toggle for mirroring the self preview. The checked state comes from mirrorSelf, and each
 * flip is passed to setMirrorSelf.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class MirrorSelfItem(
    private val mirrorSelf: State<Boolean>,
    private val viewModel: CallSettingsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsToggleRow(
            title = "Зеркало превью",
            subtitle = "Отражать собственное изображение как в зеркале",
            checked = mirrorSelf.value,
            onCheckedChange = { viewModel.setMirrorSelf(it) },
        )
    }
}
