/*
 * Back control that shows an arrow glyph and only forwards clicks to onBack.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun BansListBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Text("←")
    }
}
