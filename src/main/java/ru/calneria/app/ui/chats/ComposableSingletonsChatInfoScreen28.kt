/*
 * Holds one shared row-scoped composable that shows the fixed label "Отмена" (Cancel).
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatInfoScreen28 {
    
    @JvmField
    var lambda23: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }
}
