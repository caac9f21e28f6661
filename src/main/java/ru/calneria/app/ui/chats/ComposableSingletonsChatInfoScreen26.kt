/*
 * Holds one shared row-scoped composable that shows the fixed label "Отмена" (Cancel).
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatInfoScreen26 {
    
    /**
     * The RowScope receiver lets this lambda go straight into a slot that expects row content.
     */
    @JvmField
    var lambda21: @Composable (RowScope.() -> Unit) = @Composable { Text("Отмена") }
}
