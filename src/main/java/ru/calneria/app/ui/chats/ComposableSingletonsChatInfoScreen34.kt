/*
 * Holds one shared composable, with no receiver, that shows "Удалить роль?".
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatInfoScreen34 {
    
    @JvmField
    var lambda29: @Composable (() -> Unit) = @Composable { Text("Удалить роль?") }
}
