/*
 * Holds one shared composable, with no receiver, that shows "Без никнейма".
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatInfoScreen35 {
    
    @JvmField
    var lambda30: @Composable (() -> Unit) = @Composable { Text("Без никнейма") }
}
