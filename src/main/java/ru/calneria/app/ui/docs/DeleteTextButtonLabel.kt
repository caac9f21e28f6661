/*
 * Invoking this object inside a RowScope, such as a button's content slot, shows "Удалить"
 * (Delete).
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteTextButtonLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text("Удалить")
    }
}
