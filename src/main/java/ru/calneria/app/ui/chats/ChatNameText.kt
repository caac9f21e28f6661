/*
 * Shows a chat's name as headline text, with a fixed label in its place when the name is blank.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Lambda class for headline content
class ChatNameText(
    private val hit: ChatSearchHit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(if (hit.name.isBlank()) "Чат" else hit.name)
    }
}
