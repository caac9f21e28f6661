/*
 * Row content for a leave-chat button: an 18 dp exit icon that flips in right-to-left layouts, an
 * 8 dp gap and the label text.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The content description is null, so accessibility reads only the adjacent label. The gap is 8
 * dp, wider than the 6 dp used by the other icon-plus-text buttons.
 */
internal val LeaveChatButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ExitToApp,
        null,
        Modifier.size(18.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text("Покинуть чат")
}
