/*
 * Holds one shared row-scoped composable that puts a person-add icon, a gap and the label
 * "Вступить в чат" side by side in the caller's row.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsChatInfoScreen4 {
    
    /**
     * The icon is 18 dp with a null content description, so screen readers rely only on the text
     * that follows it.
     */
    @JvmField
    var lambda8: @Composable (RowScope.() -> Unit) = @Composable { Icon(
        imageVector = Icons.Default.PersonAdd,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    // A fixed 8 dp gap separates the icon from the label.
    Spacer(Modifier.width(8.dp))
    Text("Вступить в чат") }
}
