/*
 * Row content for a create-role button: an 18 dp add icon, a 6 dp gap and a short label, the same
 * layout as the add-member button.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon's content description names the role being created, which is more specific than the
 * visible one-word label.
 */
internal val CreateRoleButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Add,
        "Создать роль",
        Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Создать")
}
