/*
 * Holds one shared row-scoped composable that shows "Удалить" (Delete) in the theme's error color.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsChatInfoScreen32 {
    
    @JvmField
    var lambda27: @Composable (RowScope.() -> Unit) = @Composable { Text(
        text = "Удалить",
        color = MaterialTheme.colorScheme.error
    ) }
}
