/*
 * Holds one shared composable that draws the fixed label "Готово" (Done) in any slot that takes
 * RowScope content.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatInfoScreen24 {
    
    @JvmField
    var lambda19: @Composable (RowScope.() -> Unit) = @Composable { Text("Готово") }
}
