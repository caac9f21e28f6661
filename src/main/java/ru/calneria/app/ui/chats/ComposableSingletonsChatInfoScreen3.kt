/*
 * Holds one shared row-scoped composable that puts a delete icon, a gap and the label "Удалить
 * чат" side by side in the caller's row.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsChatInfoScreen3 {
    
    /**
     * The icon is drawn at 18 dp and has a null content description, so accessibility services
     * skip it and announce only the text.
     */
    @JvmField
    var lambda7: @Composable (RowScope.() -> Unit) = @Composable { Icon(
        imageVector = Icons.Default.Delete,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    // A fixed 8 dp gap keeps the icon from touching the label.
    Spacer(Modifier.width(8.dp))
    Text("Удалить чат") }
}
