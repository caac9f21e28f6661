/*
 * Holds one shared composable, with no receiver, that shows the fixed text "Имя, ник или email".
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatInfoScreen25 {
    
    /**
     * This field is a mutable var, so assigning it changes what every later reader draws.
     */
    @JvmField
    var lambda20: @Composable (() -> Unit) = @Composable { Text("Имя, ник или email") }
}
