/*
 * Profile save-button label. It reads saving.value while composing, so a change to that state
 * recomposes it and swaps between the in-progress and save texts.
 */
package ru.calneria.app.ui.blogs.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ProfileSaveLabel(
    private val saving: State<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (saving.value) {
                "Сохранение…"
            } else {
                "Сохранить"
            },
        )
    }
}
