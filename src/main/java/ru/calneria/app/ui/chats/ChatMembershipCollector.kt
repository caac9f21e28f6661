/*
 * Listens for membership events and reacts only to a Removed event for this collector's chat: it
 * shows a long Toast whose text depends on the reason and then calls onBack. Other event types and
 * other chats' ids return without doing anything.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

class ChatMembershipCollector(
    private val `$chatId`: String,
    private val `$context`: Context,
    private val `$onBack`: () -> Unit,
) : FlowCollector<ChatMembershipEvent> {
    override suspend fun emit(value: ChatMembershipEvent) {
        if (value !is ChatMembershipEvent.Removed) return Unit
        if (value.chatId != `$chatId`) return Unit
        // Any reason other than the two listed gets the generic message.
        val msg = when (value.reason) {
            "kicked" -> "Вас исключили из чата"
            "chat_deleted" -> "Чат удалён"
            else -> "Вы больше не участник чата"
        }
        Toast.makeText(`$context`, msg, Toast.LENGTH_LONG).show()
        `$onBack`()
        return Unit
    }
}
