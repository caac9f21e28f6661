/*
 * Button label that reads the saving state on each recomposition, showing a progress text while
 * saving is true and the save text otherwise.
 */
package ru.calneria.app.ui.blogs.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class DefaultsSaveLabel(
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
