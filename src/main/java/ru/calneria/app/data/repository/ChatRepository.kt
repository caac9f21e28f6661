/*
 * Network-first access to chats and messages: each read tries the API, replaces the cached rows
 * for that scope with the result, and falls back to the Room cache on any exception. Sending goes
 * straight to the API, and only a returned message is cached. Private extension mappers translate
 * between API items and stored entities in both directions.
 */
package ru.calneria.app.data.repository

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatItem
import ru.calneria.app.data.api.LastMessage
import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.data.local.ChatDao
import ru.calneria.app.data.local.ChatEntity
import ru.calneria.app.data.local.MessageDao
import ru.calneria.app.data.local.MessageEntity

class ChatRepository(
    private val chatDao: ChatDao,
    private val messageDao: MessageDao
) {
    suspend fun getChats(): List<ChatItem> {
        return try {
            val chats = ApiEndpoints.getChats()
            // Clearing before inserting drops chats that the server no longer returns.
            chatDao.deleteAll()
            chatDao.insertAll(chats.map { it.toEntity() })
            chats
        } catch (e: Exception) {
            chatDao.getAll().map { it.toChatItem() }
        }
    }

    suspend fun getMessages(chatId: String, limit: Int = 50): List<MessageItem> {
        return try {
            val msgs = ApiEndpoints.getMessages(chatId, limit)
            // Only this chat's rows are replaced, so the cache afterwards holds just the messages
            // this call returned.
            messageDao.deleteByChatId(chatId)
            messageDao.insertAll(msgs.map { it.toEntity(chatId) })
            msgs
        } catch (e: Exception) {
            messageDao.getByChatId(chatId).map { it.toMessageItem() }
        }
    }

    suspend fun sendMessage(chatId: String, text: String): MessageItem {
        // There is no catch, so a network failure reaches the caller and nothing is stored.
        val msg = ApiEndpoints.sendMessage(chatId, text)
        messageDao.insert(msg.toEntity(chatId))
        return msg
    }

    suspend fun markRead(chatId: String) {
        // Failures are swallowed, and the local unread count is left unchanged.
        try { ApiEndpoints.markChatRead(chatId) } catch(_: Exception) {}
    }

    /**
     * A null name is stored as "", so the offline path returns "" rather than null.
     */
    private fun ChatItem.toEntity() = ChatEntity(
        id = id,
        name = name ?: "",
        chatType = chatType,
        lastMessageText = lastMessage?.text,
        lastMessageSender = lastMessage?.senderName,
        lastMessageTime = lastMessage?.sentAt,
        unreadCount = unreadCount,
        memberCount = memberCount
    )

    private fun ChatEntity.toChatItem() = ChatItem(
        id = id,
        chatType = chatType,
        name = name,
        lastMessage = lastMessageText?.let {
            // The last message is rebuilt only when its text was cached; a missing sender or time
            // becomes "".
            LastMessage(it, lastMessageSender ?: "", lastMessageTime ?: "")
        },
        unreadCount = unreadCount,
        memberCount = memberCount
    )

    private fun MessageItem.toEntity(chatId: String) = MessageEntity(
        id = id,
        chatId = chatId,
        senderId = senderId,
        senderName = senderName,
        text = text,
        sentAt = sentAt,
        isMine = isMine
    )

    private fun MessageEntity.toMessageItem() = MessageItem(
        id = id,
        senderId = senderId,
        senderName = senderName,
        text = text,
        sentAt = sentAt,
        isMine = isMine
    )
}
