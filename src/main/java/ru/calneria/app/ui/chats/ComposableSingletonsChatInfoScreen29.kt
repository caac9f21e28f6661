/*
 * Holds one shared composable, with no receiver, that shows the fixed text "Удалить сообщения
 * участника".
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatInfoScreen29 {
    
    @JvmField
    var lambda24: @Composable (() -> Unit) = @Composable { Text("Удалить сообщения участника") }
}
