/*
 * Renders an add icon button whose only effect is setting the shared showCreate flag to true, so
 * the caller's creation UI, which observes that flag, can appear.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.StickerPackManagerCreateButton(showCreate: MutableState<Boolean>) {
    // Nothing here resets the flag to false, so whoever shows the creation UI must clear it.
    IconButton(onClick = { showCreate.value = true }) {
        Icon(Icons.Outlined.Add, "Создать пак", tint = MaterialTheme.colorScheme.primary)
}
}
