/*
 * Holds one shared composable, with no receiver, that shows the fixed text "Удалить из чата?".
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatInfoScreen31 {
    
    @JvmField
    var lambda26: @Composable (() -> Unit) = @Composable { Text("Удалить из чата?") }
}
