/*
 * Invoking this object inside a RowScope, such as a button's content slot, shows "Отмена"
 * (Cancel).
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CancelTextButtonLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Отмена")
    }
}
