/*
 * Holds one shared row-scoped composable that shows the fixed label "Отмена" (Cancel).
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatInfoScreen33 {
    
    @JvmField
    var lambda28: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }
}
