/*
 * Supplies the inner content of an add-member button: an 18 dp person-add icon, a 6 dp gap and a
 * short label, all laid out inside the caller's row.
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

/**
 * The icon's content description repeats the visible label text, so accessibility services
 * announce the same word that is shown.
 */
internal val AddMemberButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.PersonAdd,
        "Добавить",
        Modifier.size(18.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("Добавить")
}
