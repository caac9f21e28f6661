package ru.calneria.app.data.api

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

// This file shows part of the ApiEndpoints object: the support, folder, interest and profile
// endpoints, which call the transport API and decode its JSON replies.
// Members used here but declared in other parts:
//   suspend fun profileRequestBirthDateChange(newDate: String, reason: String? = null): String
object ApiEndpoints {

    /**
     * Unknown keys in replies are skipped, and a null or unknown value for a field with a default
     * takes that default instead of failing the decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * Возвращаем server `ticket_id` если есть.
     */
    suspend fun supportCreate(
        category: String, body: String, subjectKind: String?, subjectId: String?,
        attachments: List<String>,
    ): String? {
        val p = TransportManager.api.supportCreate(category, body, subjectKind, subjectId, attachments)
        // Null when the reply has no ticket_id or holds a JSON null there.
        return p["ticket_id"]?.jsonPrimitive?.contentOrNull
    }
    suspend fun supportAppend(ticketId: String, body: String, attachments: List<String>? = null) {
        TransportManager.api.supportAppend(ticketId, body, attachments)
    }
    suspend fun supportUserListMyTickets(status: String? = null): List<SupportTicketModel> {
        val p = TransportManager.api.supportUserListMyTickets(status)
        // Only an absent key yields an empty list; a present value must decode as a list of
        // tickets.
        val node = p["tickets"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(SupportTicketModel.serializer()), node)
    }

    /** Тикет и его сообщения; null, если в ответе нет тикета. */
    suspend fun supportUserViewTicket(ticketId: String): Pair<SupportTicketModel, List<SupportUserMessage>>? {
        val p = TransportManager.api.supportUserViewTicket(ticketId)
        // No ticket means null, even if messages are present.
        val ticketNode = p["ticket"] ?: return null
        val messagesNode = p["messages"]
        val ticket = json.decodeFromJsonElement(SupportTicketModel.serializer(), ticketNode)
        // A missing messages key still returns the ticket, with no messages.
        val messages = if (messagesNode == null) {
            emptyList()
        } else {
            json.decodeFromJsonElement(ListSerializer(SupportUserMessage.serializer()), messagesNode)
        }
        return ticket to messages
    }
    suspend fun supportL1Reply(ticketId: String, body: String, internalNote: Boolean = false) {
        TransportManager.api.supportL1Reply(ticketId, body, internalNote)
    }
    suspend fun supportL1Close(ticketId: String, resolution: String? = null) {
        TransportManager.api.supportL1Close(ticketId, resolution)
    }

    suspend fun folderCreate(name: String, kind: String? = null): ContentFolderModel {
        val p = TransportManager.api.folderCreate(name, kind)
        // Unlike the list calls, a reply without a folder throws, because the caller needs the
        // created folder.
        val node = p["folder"] ?: throw Exception("folder_create: пустой ответ")
        return json.decodeFromJsonElement(ContentFolderModel.serializer(), node)
    }
    suspend fun folderRename(folderId: String, name: String) {
        TransportManager.api.folderRename(folderId, name)
    }
    suspend fun folderDelete(folderId: String) {
        TransportManager.api.folderDelete(folderId)
    }
    suspend fun folderList(): List<ContentFolderModel> {
        val p = TransportManager.api.folderList()
        val arr = p["folders"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(ContentFolderModel.serializer()), arr)
    }
    suspend fun folderAddItem(folderId: String, itemKind: String, itemId: String) {
        TransportManager.api.folderAddItem(folderId, itemKind, itemId)
    }
    suspend fun folderRemoveItem(folderId: String, itemKind: String, itemId: String) {
        TransportManager.api.folderRemoveItem(folderId, itemKind, itemId)
    }
    suspend fun folderItems(folderId: String, limit: Int = 100, cursor: String? = null): JsonObject {
        // Returned undecoded, so the caller reads the items and the next cursor from the raw
        // object.
        return TransportManager.api.folderItems(folderId, limit, cursor)
    }
    suspend fun folderUnifiedFeed(
        folderIds: List<String>? = null, limit: Int = 30, cursor: String? = null,
    ): JsonObject {
        return TransportManager.api.folderUnifiedFeed(folderIds, limit, cursor)
    }

    /**
     * Раздел «Интересы» — список тем и интересы пользователя.
     */
    suspend fun interestTopicsList(): List<InterestTopicModel> {
        val p = TransportManager.api.interestTopicsList()
        val node = p["topics"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(InterestTopicModel.serializer()), node)
    }
    suspend fun interestsSetUser(topicIds: List<Int>) {
        TransportManager.api.interestsSetUser(topicIds)
    }
    suspend fun interestsListUser(): List<Int> {
        val p = TransportManager.api.interestsListUser()
        // A missing key or a non-array value gives an empty list.
        val arr = p["topic_ids"] as? JsonArray ?: return emptyList()
        // Elements that don't parse as Int are dropped, so [3, "7", "x"] gives [3, 7].
        return arr.mapNotNull { it.jsonPrimitive.intOrNull }
    }

    /**
     * Установка даты рождения.
     */
    suspend fun profileSetBirthDate(date: String) {
        TransportManager.api.profileSetBirthDate(date)
    }
}
