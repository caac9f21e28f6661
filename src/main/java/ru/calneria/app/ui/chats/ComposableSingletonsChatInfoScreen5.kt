/*
 * Holds one shared row-scoped composable that shows "Покинуть" (Leave) in the theme's error color.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatInfoScreen5 {
    
    @JvmField
    var lambda9: @Composable (RowScope.() -> Unit) = @Composable { Text(
        text = "Покинуть",
        color = MaterialTheme.colorScheme.error
    ) }
}
