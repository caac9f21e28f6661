/*
 * Gives the app typed suspend calls over a remote JSON API. Most functions pass their arguments to
 * TransportManager.api and get a JSON object back. They then either decode one named field, or the
 * whole reply, with the shared lenient json instance, or pick fields out by hand into model
 * classes. Many replies carry an ok flag. Most write calls turn a reply without ok true into an
 * Exception whose message is the server's error text or a fixed fallback code, while several list
 * reads return an empty list or map instead. The private parseTopic and parseSubscription helpers
 * and the internal requireOk check are each shared by a group of calls, and the object keeps no
 * mutable state between calls.
 */
package ru.calneria.app.data.api

import android.util.Base64
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.calneria.app.transport.TransportManager

/**
 * Обёртки над API-эндпоинтами.
 * Все вызовы идут через роутер транспортов (см. [TransportManager]).
 * High-level API endpoints — typed wrappers over [TransportManager.api].
 */
object ApiEndpoints {

    /**
     * The single Json instance that nearly every decode below goes through. With
     * ignoreUnknownKeys, a reply may carry fields the model classes lack without failing. With
     * coerceInputValues, a null or unknown enum value for a property that has a default is
     * replaced by that default. A required field that is absent and has no default still makes
     * decoding throw.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * Lets the first endpoints write element.decode<T>() instead of naming a serializer. Because T
     * is reified, the serializer is found from the type at the call site, and decoding always uses
     * the configured json above rather than the library default.
     */
    private inline fun <reified T> JsonElement.decode(): T =
        json.decodeFromJsonElement<T>(this)

    /**
     * Регистрация через транспорт.
     */
    suspend fun register(email: String, password: String, displayName: String): LoginResponse {
        // The whole reply object, not a nested field, is decoded into LoginResponse, so a reply
        // that does not fit that shape fails with a serialization exception that reaches the
        // caller.
        val element = TransportManager.api
            .register(email, password, displayName)
        return element.decode<LoginResponse>()
    }

    suspend fun login(email: String, password: String): LoginResponse {
        // Same decoding as register. No ok field is read here, so how a refused login shows up
        // depends on what the reply decodes to or on what the transport call throws.
        val element = TransportManager.api.login(email, password)
        return element.decode<LoginResponse>()
    }

    /**
     * Список диалогов.
     * Берётся из поля "chats" ответа; без него — пустой список.
     */
    suspend fun getChats(): List<ChatItem> {
        val response = TransportManager.api.getChats()
        // Only an absent key gives the empty list. A present value is decoded as one list, so a
        // single malformed chat fails the whole call instead of being skipped.
        val chatsElement = response["chats"] ?: return emptyList()
        return chatsElement.decode<List<ChatItem>>()
    }

    /**
     * Последние сообщения в диалоге.
     */
    suspend fun getMessages(chatId: String, limit: Int = 50): List<MessageItem> {
        // The limit is passed through unchanged with no range check. The default of 50 is the same
        // as in getMessagesOlder.
        val response = TransportManager.api.getMessages(chatId, limit)
        val msgElement = response["messages"] ?: return emptyList()
        return msgElement.decode<List<MessageItem>>()
    }

    /**
     * Загружает более старые сообщения — до метки before.
     */
    suspend fun getMessagesOlder(
        chatId: String,
        before: String,
        limit: Int = 50,
    ): List<MessageItem> {
        // Same transport call as getMessages, with before as the third argument. The value is
        // handed through as given, and this wrapper does not check its format.
        val response = TransportManager.api
            .getMessages(chatId, limit, before)
        val msgElement = response["messages"] ?: return emptyList()
        return msgElement.decode<List<MessageItem>>()
    }

    /**
     * Отправка сообщения.
     * Если clientMsgId не задан, создаётся случайный UUID.
     */
    suspend fun sendMessage(
        chatId: String,
        text: String,
        replyTo: String? = null,
        clientMsgId: String? = null,
        broadcast: Boolean = false,
    ): MessageItem {
        // A new random UUID is made on every call where clientMsgId is null. A caller that sends
        // the same message twice and wants both sends to carry one id must pass that id itself.
        val effectiveClientMsgId = clientMsgId ?: UUID.randomUUID().toString()
        val response = TransportManager.api
            .sendMessage(chatId, text, replyTo, effectiveClientMsgId, broadcast)
        // A reply without "message" counts as failure here. This differs from the list reads
        // above, which fall back to an empty list.
        val msgElement = response["message"] ?: throw Exception("Пустой ответ")
        return msgElement.decode<MessageItem>()
    }

    suspend fun createChat(
        type: String,
        userId: String? = null,
        name: String? = null,
        memberIds: List<String>? = null,
    ): ChatItem {
        // The type and the optional fields are forwarded as given. Which of userId, name and
        // memberIds a given type needs is not checked in this wrapper.
        val response = TransportManager.api
            .createChat(type, userId, name, memberIds)
        // The new chat is read from the "chat" field. If it is absent, the call throws rather than
        // returning a placeholder chat.
        val chatElement = response["chat"] ?: throw Exception("Пустой ответ")
        return chatElement.decode<ChatItem>()
    }

    /**
     * Создаёт групповой чат.
     * Агент возвращает {"chat_id": "..."} — извлекаем через jsonPrimitive.
     */
    suspend fun createGroupChat(chatType: String, name: String): String {
        // Only the new id comes back, not a ChatItem. A JSON null chat_id has no content and so
        // also throws, while an object or array there makes jsonPrimitive throw
        // IllegalArgumentException instead.
        val response = TransportManager.api.createGroupChat(chatType, name)
        return (response["chat_id"]?.jsonPrimitive?.contentOrNull)
            ?: throw Exception("Пустой chat_id в ответе")
    }

    /**
     * Выйти из группового чата.
     * Агент возвращает {"ok": true} или {"ok": false, "error": "..."}.
     */
    suspend fun leaveGroupChat(chatId: String) {
        val response = TransportManager.api.leaveGroupChat(chatId)
        // A missing ok, a null, or any value that is not boolean true counts as failure. The
        // server's error text becomes the exception message, so callers can show it or match on
        // it, with LEAVE_FAILED when the reply gives none.
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "LEAVE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun deleteGroupChat(chatId: String, password: String) {
        val response = TransportManager.api.deleteGroupChat(chatId, password)
        // Same ok handling as leaveGroupChat, written with ?: false. The password is forwarded as
        // given and is neither checked nor kept here.
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "DELETE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun chatSelfJoin(chatId: String): SelfJoinResp {
        val response = TransportManager.api.chatSelfJoin(chatId)
        // Once ok is true, status falls back to an empty string and participantId stays null when
        // absent. Callers must therefore treat "" as an unknown status rather than a real one.
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "SELF_JOIN_FAILED"
            throw Exception(err)
        }
        return SelfJoinResp(
            status = response["status"]?.jsonPrimitive?.contentOrNull ?: "",
            participantId = response["participant_id"]?.jsonPrimitive?.contentOrNull,
        )
    }

    suspend fun transferOwnershipInitiate(chatId: String, recipientUserId: String) {
        // This call and the cancel and owner-leave calls below share one pattern. Any reply
        // without ok true throws with the server's error or a per-call fallback code, and nothing
        // is returned on success.
        val response = TransportManager.api.transferOwnershipInitiate(chatId, recipientUserId)
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "INITIATE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun transferOwnershipCancel(chatId: String) {
        // Only chatId is sent; no recipient is needed to cancel. The fallback code is
        // CANCEL_FAILED.
        val response = TransportManager.api.transferOwnershipCancel(chatId)
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "CANCEL_FAILED"
            throw Exception(err)
        }
    }

    suspend fun ownerLeaveChat(chatId: String, recipientUserId: String) {
        // Forwards both the chat and the recipient in one call. A reply without ok true throws
        // with OWNER_LEAVE_FAILED as the fallback.
        val response = TransportManager.api.ownerLeaveChat(chatId, recipientUserId)
        val ok = response["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = response["error"]?.jsonPrimitive?.contentOrNull ?: "OWNER_LEAVE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun searchUsers(query: String): List<UserSearchResult> {
        // The decode target comes from the return type List<UserSearchResult>. A missing "users"
        // key gives an empty list, and no ok field is checked.
        val response = TransportManager.api.searchUsers(query)
        val array = response["users"] ?: return emptyList()
        return json.decodeFromJsonElement(array)
    }

    suspend fun getNewMessages(chatId: String, after: String?): List<MessageItem> {
        // Asks for a fixed page of 100. after is passed by name so it fills the after slot and not
        // before, and a null after is forwarded as null.
        val response = TransportManager.api.getMessages(chatId, 100, after = after)
        val array = response["messages"] ?: return emptyList()
        return json.decodeFromJsonElement<List<MessageItem>>(array)
    }

    suspend fun markChatRead(chatId: String) {
        // The reply is not read, so a refused request is only visible if the transport call
        // throws.
        TransportManager.api.markRead(chatId)
    }

    /**
     * Alias kept for callers using the other name; it delegates with no extra work.
     */
    suspend fun markAsRead(chatId: String) = markChatRead(chatId)

    suspend fun getReadReceipts(messageId: String): List<ReadReceiptEntry> {
        // Every exception, from the transport or from decoding, is caught and becomes an empty
        // list. An empty result therefore cannot tell a failed request from a message nobody has
        // read.
        return try {
            val response = TransportManager.api.getReadReceipts(messageId)
            val array = response["readers"] ?: return emptyList()
            json.decodeFromJsonElement(array)
        } catch (e: Exception) {
            emptyList()
        }
    }

    suspend fun getProfile(): UserProfile {
        val r = TransportManager.api.getProfile()
        // A missing "profile" field throws. The serializer is named explicitly here instead of
        // being inferred from the return type.
        val profileElem = r["profile"] ?: throw Exception("Профиль не найден")
        return json.decodeFromJsonElement(UserProfile.serializer(), profileElem)
    }

    suspend fun heartbeat() {
    }

    suspend fun getChatMembers(chatId: String): List<ChatMember> {
        // The members list is decoded in one piece with an explicit ListSerializer, so one bad
        // member entry fails the whole call.
        val r = TransportManager.api.getChatMembers(chatId)
        val membersElem = r["members"] ?: return emptyList()
        return json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(ChatMember.serializer()), membersElem)
    }

    suspend fun addChatMember(chatId: String, userId: String) {
        val r = TransportManager.api.addChatMember(chatId, userId)
        // ok passes when it reads as boolean true or when its text is exactly "true", so both
        // {"ok":true} and {"ok":"true"} succeed. Any other reply throws with the error text or
        // ADD_MEMBER_FAILED.
        if (r["ok"]?.jsonPrimitive?.booleanOrNull != true && r["ok"]?.jsonPrimitive?.contentOrNull != "true") {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "ADD_MEMBER_FAILED")
        }
    }

    suspend fun removeChatMember(chatId: String, userId: String) {
        val r = TransportManager.api.removeChatMember(chatId, userId)
        // Same two-form ok check as addChatMember, with REMOVE_MEMBER_FAILED as the fallback code.
        if (r["ok"]?.jsonPrimitive?.booleanOrNull != true && r["ok"]?.jsonPrimitive?.contentOrNull != "true") {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "REMOVE_MEMBER_FAILED")
        }
    }

    /**
     * Alias that behaves exactly like removeChatMember.
     */
    suspend fun chatMemberRemove(chatId: String, userId: String) = removeChatMember(chatId, userId)

    // ── Roles ───────────────────────────────────────────────────────────────────

    suspend fun chatRoleCreate(chatId: String, name: String, color: String? = null, badgeEmoji: String? = null, title: String? = null): ChatRoleInfo {
        // The role is built by hand from the "role" object rather than decoded. After ok true, a
        // missing "role" throws "empty role", and a non-object "role" makes jsonObject throw
        // IllegalArgumentException.
        val r = TransportManager.api.chatRoleCreate(chatId, name, color, badgeEmoji, title)
        if (r["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "CREATE_ROLE_FAILED")
        }
        val role = r["role"]?.jsonObject ?: throw Exception("empty role")
        // A missing id or name becomes "", and a missing colour becomes the fixed fallback colour.
        // sortOrder and memberCount are not read here, so they take ChatRoleInfo's defaults.
        return ChatRoleInfo(
            roleId = role["role_id"]?.jsonPrimitive?.contentOrNull ?: "",
            name = role["name"]?.jsonPrimitive?.contentOrNull ?: "",
            color = role["color"]?.jsonPrimitive?.contentOrNull ?: "#3498db",
            badgeEmoji = role["badge_emoji"]?.jsonPrimitive?.contentOrNull,
            title = role["title"]?.jsonPrimitive?.contentOrNull,
            isBuiltin = role["is_builtin"]?.jsonPrimitive?.booleanOrNull == true,
        )
    }

    suspend fun chatRoleDelete(chatId: String, roleId: String) {
        // Only a literal ok true passes. The reply carries nothing else that is used.
        val r = TransportManager.api.chatRoleDelete(chatId, roleId)
        if (r["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "DELETE_ROLE_FAILED")
        }
    }

    // ── Chat Roles ──────────────────────────────────────────

    suspend fun chatRoleAssign(chatId: String, userId: String, roleId: String) {
        // !(ok ?: false) is true for a missing, null or false ok, so all three throw with the
        // error text or ASSIGN_ROLE_FAILED.
        val response = TransportManager.api.chatRoleAssign(chatId, userId, roleId)
        if (!(response["ok"]?.jsonPrimitive?.booleanOrNull ?: false)) {
            throw Exception(response["error"]?.jsonPrimitive?.contentOrNull ?: "ASSIGN_ROLE_FAILED")
        }
    }

    suspend fun chatRoleUnassign(chatId: String, userId: String, roleId: String) {
        // Same check as chatRoleAssign, with UNASSIGN_ROLE_FAILED as the fallback.
        val response = TransportManager.api.chatRoleUnassign(chatId, userId, roleId)
        if (!(response["ok"]?.jsonPrimitive?.booleanOrNull ?: false)) {
            throw Exception(response["error"]?.jsonPrimitive?.contentOrNull ?: "UNASSIGN_ROLE_FAILED")
        }
    }

    suspend fun chatRolesList(chatId: String): List<ChatRoleInfo> {
        val response = TransportManager.api.chatRolesList(chatId)
        // A failed reply gives an empty list instead of throwing, so callers cannot tell a refused
        // request from a chat without roles.
        if (!(response["ok"]?.jsonPrimitive?.booleanOrNull ?: false)) return emptyList()
        // A present "roles" value that is not an array makes jsonArray throw. Inside the loop,
        // jsonObject throws on any entry that is not an object and fails the whole call.
        val rolesJson = response["roles"]?.jsonArray ?: return emptyList()
        // Entries without a role_id are skipped.
        return rolesJson.mapNotNull { item ->
            val obj = item.jsonObject
            // For [{"role_id":"r1"},{"name":"x"}] the result is one role, r1, with name "", the
            // fallback colour, isBuiltin false, sortOrder 0 and memberCount 0. The second entry is
            // dropped by the rule above.
            ChatRoleInfo(
                roleId = obj["role_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "",
                color = obj["color"]?.jsonPrimitive?.contentOrNull ?: "#3498db",
                badgeEmoji = obj["badge_emoji"]?.jsonPrimitive?.contentOrNull,
                title = obj["title"]?.jsonPrimitive?.contentOrNull,
                isBuiltin = obj["is_builtin"]?.jsonPrimitive?.booleanOrNull ?: false,
                sortOrder = obj["sort_order"]?.jsonPrimitive?.intOrNull ?: 0,
                memberCount = obj["member_count"]?.jsonPrimitive?.intOrNull ?: 0,
            )
        }
    }

    suspend fun chatUserRolesList(chatId: String, userId: String): List<String> {
        val response = TransportManager.api.chatUserRolesList(chatId, userId)
        if (!(response["ok"]?.jsonPrimitive?.booleanOrNull ?: false)) return emptyList()
        // JSON null entries are dropped by mapNotNull. A number entry comes back as its text, so 5
        // becomes "5". An object entry makes jsonPrimitive throw.
        return response["role_ids"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
    }

    suspend fun chatRoleGet(roleId: String): RoleDetailsResp {
        // The role and its permission keys come from two sibling fields. A missing permission_keys
        // counts as an empty array, while a missing role throws.
        val obj = TransportManager.api.chatRoleGet(roleId)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "ROLE_GET_FAILED")
        }
        val roleObj = obj["role"]?.jsonObject ?: throw Exception("empty role")
        val keysArr = obj["permission_keys"]?.jsonArray ?: JsonArray(emptyList())
        // Unlike chatRolesList, a role without role_id is kept here, with an empty id.
        return RoleDetailsResp(
            role = ChatRoleInfo(
                roleId = roleObj["role_id"]?.jsonPrimitive?.contentOrNull ?: "",
                name = roleObj["name"]?.jsonPrimitive?.contentOrNull ?: "",
                color = roleObj["color"]?.jsonPrimitive?.contentOrNull ?: "#3498db",
                badgeEmoji = roleObj["badge_emoji"]?.jsonPrimitive?.contentOrNull,
                title = roleObj["title"]?.jsonPrimitive?.contentOrNull,
                isBuiltin = roleObj["is_builtin"]?.jsonPrimitive?.booleanOrNull ?: false,
                sortOrder = roleObj["sort_order"]?.jsonPrimitive?.intOrNull ?: 0,
                memberCount = roleObj["member_count"]?.jsonPrimitive?.intOrNull ?: 0,
            ),
            permissionKeys = keysArr.mapNotNull { it.jsonPrimitive.contentOrNull },
        )
    }

    suspend fun chatRoleUpdate(
        roleId: String,
        name: String? = null,
        color: String? = null,
        badgeEmoji: String? = null,
        title: String? = null,
        sortOrder: Int? = null,
    ) {
        // Every optional argument is forwarded, nulls included. This wrapper does not drop null
        // fields before the transport call.
        val obj = TransportManager.api.chatRoleUpdate(roleId, name, color, badgeEmoji, title, sortOrder)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "ROLE_UPDATE_FAILED")
        }
    }

    suspend fun chatRoleSetPermissions(roleId: String, permissionKeys: List<String>) {
        // The whole key list is sent in one call, and an empty list is forwarded too.
        val obj = TransportManager.api.chatRoleSetPermissions(roleId, permissionKeys)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "ROLE_SET_PERMISSIONS_FAILED")
        }
    }

    suspend fun chatParticipantPermissions(chatId: String, userId: String): ParticipantPermissionsResp {
        // A failed reply returns two empty lists rather than throwing, so a refused lookup looks
        // like a participant with no permissions.
        val obj = TransportManager.api.chatParticipantPermissions(chatId, userId)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            return ParticipantPermissionsResp(emptyList(), emptyList())
        }
        val permsArr = obj["permissions"]?.jsonArray ?: JsonArray(emptyList())
        val rolesArr = obj["roles"]?.jsonArray ?: JsonArray(emptyList())
        // For permissions ["send", null] and roles [{"role_id":"a","name":"Admin"},{"name":"x"}],
        // the result is permissions ["send"] and one RoleRef with id a and name Admin.
        return ParticipantPermissionsResp(
            permissions = permsArr.mapNotNull { it.jsonPrimitive.contentOrNull },
            roles = rolesArr.mapNotNull {
                val rObj = it.jsonObject
                // Roles without an id are skipped
                val rid = rObj["role_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                RoleRef(roleId = rid, name = rObj["name"]?.jsonPrimitive?.contentOrNull ?: "")
            },
        )
    }

    suspend fun permissionsCatalogList(): List<CatalogEntry> {
        val resp = TransportManager.api.permissionsCatalogList()
        // Only a literal ok true continues; anything else gives an empty catalog.
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) return emptyList()
        // "entries" wins when present, and "catalog" is read only when "entries" is absent. An
        // "entries" key holding a non-array throws from jsonArray instead of falling back.
        val entries = resp["entries"]?.jsonArray ?: resp["catalog"]?.jsonArray
            ?: return emptyList()
        return entries.mapNotNull { elem ->
            val obj = elem.jsonObject
            val key = obj["action_key"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // An entry without a group is put in "member". An entry without action_key is dropped
            // on the line above.
            val gk  = obj["group_kind"]?.jsonPrimitive?.contentOrNull ?: "member"
            // Label falls back to the plain label, then to the action key itself
            val lbl = obj["ru_label"]?.jsonPrimitive?.contentOrNull
                ?: obj["label"]?.jsonPrimitive?.contentOrNull
                ?: obj["action_key"]?.jsonPrimitive?.contentOrNull ?: ""
            // default_for_base counts only when it reads as boolean true. Missing, null or any
            // other value gives false.
            val def = obj["default_for_base"]?.jsonPrimitive?.booleanOrNull == true
            val ord = obj["display_order"]?.jsonPrimitive?.intOrNull ?: 0
            // CatalogEntry is built by position: key, group, label, default flag, then display
            // order. Reordering its constructor parameters would silently swap values here.
            CatalogEntry(key, gk, lbl, def, ord)
        }
    }

    // --- Admin log ---

    suspend fun chatAdminLogList(
        chatId: String,
        periodFrom: String? = null, periodTo: String? = null,
        actorUserId: String? = null, targetUserId: String? = null,
        category: String? = null, textSearch: String? = null,
        limit: Int = 200, beforeId: String? = null,
    ): AdminLogListResp {
        // All filters are forwarded as given, with a default page of 200 and beforeId as the
        // paging position.
        val resp = TransportManager.api.chatAdminLogList(
            chatId, periodFrom, periodTo, actorUserId, targetUserId, category, textSearch, limit, beforeId
        )
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        // A failed reply gives no entries and a null cursor. That looks the same as a page with
        // nothing in it and no cursor.
        if (!ok) return AdminLogListResp(emptyList(), null)
        val entries = resp["entries"]?.jsonArray ?: JsonArray(emptyList())
        return AdminLogListResp(
            entries = entries.mapNotNull { elem ->
                val obj = elem.jsonObject
                // Entries without id are skipped. category, action and createdAt default to "",
                // and the other references stay null. payload is kept as the raw JsonElement,
                // JsonNull included, without decoding.
                AdminLogEntry(
                    id              = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                    category        = obj["category"]?.jsonPrimitive?.contentOrNull ?: "",
                    action          = obj["action"]?.jsonPrimitive?.contentOrNull ?: "",
                    actorUserId     = obj["actor_user_id"]?.jsonPrimitive?.contentOrNull,
                    actorName       = obj["actor_name"]?.jsonPrimitive?.contentOrNull,
                    targetUserId    = obj["target_user_id"]?.jsonPrimitive?.contentOrNull,
                    targetName      = obj["target_name"]?.jsonPrimitive?.contentOrNull,
                    targetMessageId = obj["target_message_id"]?.jsonPrimitive?.contentOrNull,
                    targetTopicId   = obj["target_topic_id"]?.jsonPrimitive?.contentOrNull,
                    payload         = obj["payload"],
                    createdAt       = obj["created_at"]?.jsonPrimitive?.contentOrNull ?: "",
                )
            },
            nextCursor = resp["next_cursor"]?.jsonPrimitive?.contentOrNull,
        )
    }

    suspend fun chatAdminLogCategoryCounts(
        chatId: String,
        periodFrom: String? = null, periodTo: String? = null,
        actorUserId: String? = null, targetUserId: String? = null,
        textSearch: String? = null,
    ): Map<String, Int> {
        // Takes the same filters as chatAdminLogList except category and paging, and forwards them
        // unchanged.
        val resp = TransportManager.api.chatAdminLogCategoryCounts(
            chatId, periodFrom, periodTo, actorUserId, targetUserId, textSearch
        )
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) return emptyMap()
        // "counts" is read first, and "category_counts" only when "counts" is absent. A present
        // value that is not an object throws.
        val counts = resp["counts"]?.jsonObject ?: resp["category_counts"]?.jsonObject
            ?: return emptyMap()
        // A value that does not read as an Int becomes 0, so {"roles":3,"bans":"x"} gives roles=3
        // and bans=0. An object value makes jsonPrimitive throw.
        return counts.mapValues { (_, v) -> v.jsonPrimitive.intOrNull ?: 0 }
    }

    suspend fun chatAdminLogRevert(entryId: String) {
        val resp = TransportManager.api.chatAdminLogRevert(entryId)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) throw Exception(resp["error"]?.jsonPrimitive?.contentOrNull ?: "REVERT_FAILED")
    }

    /** Разбирает топик из JSON; null, если нет chat_id или topic_id. */
    private fun parseTopic(o: JsonObject): TopicModel? {
        // state defaults to "active". The boolean flags are true only when they read as boolean
        // true. pinOrder stays null when it is absent or not an integer.
        val chatId = o["chat_id"]?.jsonPrimitive?.contentOrNull ?: return null
        val topicId = o["topic_id"]?.jsonPrimitive?.contentOrNull ?: return null
        return TopicModel(
            chatId = chatId,
            topicId = topicId,
            name = o["name"]?.jsonPrimitive?.contentOrNull ?: "",
            description = o["description"]?.jsonPrimitive?.contentOrNull,
            emoji = o["emoji"]?.jsonPrimitive?.contentOrNull,
            color = o["color"]?.jsonPrimitive?.contentOrNull,
            state = o["state"]?.jsonPrimitive?.contentOrNull ?: "active",
            isPinned = o["is_pinned"]?.jsonPrimitive?.booleanOrNull == true,
            pinOrder = o["pin_order"]?.jsonPrimitive?.intOrNull,
            isSystem = o["is_system"]?.jsonPrimitive?.booleanOrNull == true,
            isBroadcast = o["is_broadcast"]?.jsonPrimitive?.booleanOrNull == true,
            isUnhidable = o["is_unhidable"]?.jsonPrimitive?.booleanOrNull == true,
            createdAt = o["created_at"]?.jsonPrimitive?.contentOrNull ?: "",
            lastActivityAt = o["last_activity_at"]?.jsonPrimitive?.contentOrNull,
            archivedAt = o["archived_at"]?.jsonPrimitive?.contentOrNull,
        )
    }

    /** Создать топик. */
    suspend fun chatTopicCreate(
        chatId: String,
        name: String,
        description: String? = null,
        emoji: String? = null,
        color: String? = null,
        isBroadcast: Boolean = false,
    ): TopicCreateResp {
        // Named arguments keep the several nullable strings from being swapped in this call.
        val j = TransportManager.api.chatTopicCreate(
            chatId = chatId,
            name = name,
            description = description,
            emoji = emoji,
            color = color,
            isBroadcast = isBroadcast,
        )
        if (j["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            val err = j["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_CREATE_FAILED"
            throw Exception(err)
        }
        // topic_id is read from the top level first, then from the nested topic object. For
        // {"ok":true,"topic":{"topic_id":"t9"}} the id is t9.
        val topicId = j["topic_id"]?.jsonPrimitive?.contentOrNull
            ?: j["topic"]?.jsonObject?.get("topic_id")?.jsonPrimitive?.contentOrNull
            ?: throw Exception("TOPIC_CREATE_NO_ID")
        // If the reply has no topic object, or parseTopic rejects it for lacking chat_id or
        // topic_id, a TopicModel is built from this call's own arguments and the id from the
        // reply. Fields not passed take TopicModel's defaults. A "topic" that is not an object
        // throws from jsonObject.
        val topic = j["topic"]?.jsonObject?.let { parseTopic(it) }
            ?: TopicModel(
                chatId = chatId,
                topicId = topicId,
                name = name,
                description = description,
                emoji = emoji,
                color = color,
                isBroadcast = isBroadcast,
            )
        return TopicCreateResp(topicId, topic)
    }

    /** Обновить метаданные топика. */
    suspend fun chatTopicUpdate(
        chatId: String,
        topicId: String,
        name: String? = null,
        description: String? = null,
        emoji: String? = null,
        color: String? = null,
    ) {
        // name, description, emoji and colour are forwarded as given, nulls included.
        val j = TransportManager.api.chatTopicUpdate(chatId, topicId, name, description, emoji, color)
        if (j["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            val err = j["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_UPDATE_FAILED"
            throw Exception(err)
        }
    }

    /** Закрыть топик. */
    suspend fun chatTopicClose(chatId: String, topicId: String) {
        // Only a literal ok true passes. Otherwise the error text or TOPIC_CLOSE_FAILED is thrown.
        val j = TransportManager.api.chatTopicClose(chatId, topicId)
        if (j["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            val err = j["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_CLOSE_FAILED"
            throw Exception(err)
        }
    }

    /** Переоткрыть закрытый топик. */
    suspend fun chatTopicReopen(chatId: String, topicId: String) {
        // Mirror of chatTopicClose, with TOPIC_REOPEN_FAILED as the fallback.
        val j = TransportManager.api.chatTopicReopen(chatId, topicId)
        if (j["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            val err = j["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_REOPEN_FAILED"
            throw Exception(err)
        }
    }

    // The chat topic operations
    // (archive, unarchive, delete, pin, unpin, reorder pinned, get). Each calls the
    // transport API and turns a failed reply into an exception.

    suspend fun chatTopicArchive(chatId: String, topicId: String) {
        val result = TransportManager.api.chatTopicArchive(chatId, topicId)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_ARCHIVE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun chatTopicUnarchive(chatId: String, topicId: String) {
        val result = TransportManager.api.chatTopicUnarchive(chatId, topicId)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_UNARCHIVE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun chatTopicDelete(chatId: String, topicId: String) {
        val result = TransportManager.api.chatTopicDelete(chatId, topicId)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_DELETE_FAILED"
            throw Exception(err)
        }
    }

    suspend fun chatTopicPin(chatId: String, topicId: String, pinOrder: Int? = null) {
        // A null pinOrder is forwarded as null. Where the topic lands is then left to the reply
        // side.
        val result = TransportManager.api.chatTopicPin(chatId, topicId, pinOrder)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_PIN_FAILED"
            throw Exception(err)
        }
    }

    suspend fun chatTopicUnpin(chatId: String, topicId: String) {
        val result = TransportManager.api.chatTopicUnpin(chatId, topicId)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_UNPIN_FAILED"
            throw Exception(err)
        }
    }

    suspend fun chatTopicReorderPinned(chatId: String, orderedIds: List<String>) {
        // The ids are sent in the order given. Duplicates, or ids missing from the list, are not
        // checked here.
        val result = TransportManager.api.chatTopicReorderPinned(chatId, orderedIds)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_REORDER_FAILED"
            throw Exception(err)
        }
    }

    /**
     * Alias that delegates to chatTopicReorderPinned.
     */
    suspend fun chatTopicPinsReorder(chatId: String, orderedIds: List<String>) = chatTopicReorderPinned(chatId, orderedIds)

    suspend fun chatTopicGet(chatId: String, topicId: String): TopicModel {
        // Fails in three distinct ways: the server's error, TOPIC_GET_EMPTY when there is no topic
        // object, or TOPIC_GET_PARSE when parseTopic rejects it for lacking chat_id or topic_id.
        val result = TransportManager.api.chatTopicGet(chatId, topicId)
        val ok = result["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val err = result["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_GET_FAILED"
            throw Exception(err)
        }
        val topicObj = result["topic"]?.jsonObject ?: throw Exception("TOPIC_GET_EMPTY")
        return parseTopic(topicObj) ?: throw Exception("TOPIC_GET_PARSE")
    }

    suspend fun chatTopicsList(
        chatId: String,
        includeArchived: Boolean = false,
        includeDeleted: Boolean = false,
    ): List<TopicModel> {
        // Archived and deleted topics are asked for only when the flags are set; both default to
        // false.
        val obj = TransportManager.api.chatTopicsList(chatId, includeArchived, includeDeleted)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) return emptyList()
        val arr = obj["topics"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull {
            // Non-object entries and topics that parseTopic rejects are both dropped silently, so
            // the result may be shorter than the "topics" array.
            val o = it as? JsonObject ?: return@mapNotNull null
            parseTopic(o)
        }
    }

    suspend fun chatTopicHide(chatId: String, topicId: String) {
        // Only a literal ok true passes; otherwise the call throws with TOPIC_HIDE_FAILED as the
        // fallback.
        val obj = TransportManager.api.chatTopicHide(chatId, topicId)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_HIDE_FAILED")
        }
    }

    suspend fun chatTopicUnhide(chatId: String, topicId: String) {
        val obj = TransportManager.api.chatTopicUnhide(chatId, topicId)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_UNHIDE_FAILED")
        }
    }

    /**
     * Alias for chatTopicHide, as the next one is for chatTopicUnhide.
     */
    suspend fun chatUserHideTopic(chatId: String, topicId: String) = chatTopicHide(chatId, topicId)

    suspend fun chatUserUnhideTopic(chatId: String, topicId: String) = chatTopicUnhide(chatId, topicId)

    suspend fun chatTopicSetUnhidable(chatId: String, topicId: String, unhidable: Boolean) {
        // The flag is forwarded as given, and failure throws with TOPIC_UNHIDABLE_FAILED as the
        // fallback.
        val obj = TransportManager.api.chatTopicSetUnhidable(chatId, topicId, unhidable)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(obj["error"]?.jsonPrimitive?.contentOrNull ?: "TOPIC_UNHIDABLE_FAILED")
        }
    }

    suspend fun chatUserHiddenTopicsList(chatId: String): List<HiddenTopicEntry> {
        val obj = TransportManager.api.chatUserHiddenTopicsList(chatId)
        if (obj["ok"]?.jsonPrimitive?.booleanOrNull != true) return emptyList()
        // The server may return the list under "topics" or under "hidden".
        val arr = obj["topics"]?.jsonArray ?: obj["hidden"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull {
            val o = it as? JsonObject ?: return@mapNotNull null
            // Entries without topic_id are dropped. name and hidden_at default to "", and emoji
            // stays null.
            val tid = o["topic_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // The count is read as text and parsed, so both 7 and "7" give 7. A missing or
            // non-numeric value such as "x" gives 0.
            HiddenTopicEntry(
                tid,
                o["name"]?.jsonPrimitive?.contentOrNull ?: "",
                o["emoji"]?.jsonPrimitive?.contentOrNull,
                o["hidden_at"]?.jsonPrimitive?.contentOrNull ?: "",
                (o["mention_count_since_hide"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L),
            )
        }
    }

    // ── Дополнительные данные ───────────────────────────────────────────────────────

    suspend fun listChatBansDetailed(chatId: String): List<BanEntry> {
        // Same transport call as listChatBans below, but every field is kept. Entries without
        // user_id are dropped, and non-object entries make jsonObject throw.
        val resp = TransportManager.api.listChatBans(chatId)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) return emptyList()
        val arr = resp["bans"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { element ->
            val obj = element.jsonObject
            val userId = obj["user_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            BanEntry(
                userId          = userId,
                displayName     = obj["display_name"]?.jsonPrimitive?.contentOrNull,
                bannedAt        = obj["banned_at"]?.jsonPrimitive?.contentOrNull,
                bannedUntil     = obj["banned_until"]?.jsonPrimitive?.contentOrNull,
                bannedByUserId  = obj["banned_by_user_id"]?.jsonPrimitive?.contentOrNull,
                reason          = obj["reason"]?.jsonPrimitive?.contentOrNull,
            )
        }
    }

    suspend fun listChatMutesDetailed(chatId: String): List<MuteEntry> {
        // Unlike listChatMutes, a missing expiry stays null here instead of becoming "".
        val resp = TransportManager.api.listChatMutes(chatId)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) return emptyList()
        val arr = resp["mutes"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { element ->
            val obj = element.jsonObject
            val userId = obj["user_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            MuteEntry(
                userId          = userId,
                displayName     = obj["display_name"]?.jsonPrimitive?.contentOrNull,
                mutedAt         = obj["muted_at"]?.jsonPrimitive?.contentOrNull,
                expiresAt       = obj["expires_at"]?.jsonPrimitive?.contentOrNull,
                mutedByUserId   = obj["muted_by_user_id"]?.jsonPrimitive?.contentOrNull,
                reason          = obj["reason"]?.jsonPrimitive?.contentOrNull,
            )
        }
    }

    suspend fun muteUserInChat(
        chatId:    String,
        targetUserId: String,
        durationSeconds: Long,
    ) {
        // durationSeconds is forwarded unchanged, with no check for zero or negative values in
        // this wrapper.
        val resp = TransportManager.api.muteUserInChat(chatId, targetUserId, durationSeconds)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val reason = resp["error"]?.jsonPrimitive?.contentOrNull ?: "MUTE_FAILED"
            throw Exception(reason)
        }
    }

    suspend fun unmuteUserInChat(chatId: String, targetUserId: String) {
        // Failure throws with the error text or UNMUTE_FAILED.
        val resp = TransportManager.api.unmuteUserInChat(chatId, targetUserId)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) {
            val reason = resp["error"]?.jsonPrimitive?.contentOrNull ?: "UNMUTE_FAILED"
            throw Exception(reason)
        }
    }

    /** Возвращает userId → expiresAt (пустая строка, если срок не указан). */
    suspend fun listChatMutes(chatId: String): Map<String, String> {
        val resp = TransportManager.api.listChatMutes(chatId)
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) return emptyMap()
        val arr = resp["mutes"]?.jsonArray ?: return emptyMap()
        // When a user_id repeats, the later entry overwrites the earlier one. For mutes u1 with
        // expiry A, then u1 with expiry B, the map holds u1 with B.
        return buildMap {
            for (element in arr) {
                val obj    = element.jsonObject
                // continue skips entries without user_id; a non-object entry still throws from
                // jsonObject.
                val userId = obj["user_id"]?.jsonPrimitive?.contentOrNull ?: continue
                val exp    = obj["expires_at"]?.jsonPrimitive?.contentOrNull ?: ""
                put(userId, exp)
            }
        }
    }

    // --- Управление чатами ---
    /** Владелец блокирует пользователя в чате. */
    suspend fun banUserInChat(chatId: String, targetUserId: String, reason: String = "") {
        // The default reason is an empty string, which is forwarded as is.
        val r = TransportManager.api.banUserInChat(chatId, targetUserId, reason)
        if (!(r["ok"]?.jsonPrimitive?.booleanOrNull == true)) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "BAN_FAILED")
        }
    }


    /** Владелец разбанил пользователя в чате. */
    suspend fun unbanUserInChat(chatId: String, targetUserId: String) {
        // Only a literal ok true passes; otherwise the call throws with UNBAN_FAILED as the
        // fallback.
        val r = TransportManager.api.unbanUserInChat(chatId, targetUserId)
        if (!(r["ok"]?.jsonPrimitive?.booleanOrNull == true)) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "UNBAN_FAILED")
        }
    }


    /** Владелец исключает участника из чата. */
    suspend fun kickUserInChat(chatId: String, targetUserId: String) {
        // Same pattern as ban and unban, with KICK_FAILED as the fallback.
        val r = TransportManager.api.kickUserInChat(chatId, targetUserId)
        if (!(r["ok"]?.jsonPrimitive?.booleanOrNull == true)) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "KICK_FAILED")
        }
    }


    /**
     * Список банов в чате (владелец).
     * Возвращает множество user_id забаненных; пустое множество, если запрос не удался.
     */
    suspend fun listChatBans(chatId: String): Set<String> {
        val r = TransportManager.api.listChatBans(chatId)
        if (!(r["ok"]?.jsonPrimitive?.booleanOrNull == true)) {
            return emptySet()
        }
        // Repeated user ids collapse into one set element. Entries without user_id are dropped.
        return r["bans"]?.jsonArray
            ?.mapNotNull { it.jsonObject["user_id"]?.jsonPrimitive?.contentOrNull }
            ?.toSet()
            ?: emptySet()
    }

    // --- Управление контентом ---
    /**
     * Владелец очищает сообщения/треки/лайки пользователя за период.
     * Возвращает количество удалённых событий (0, если сервер его не вернул).
     */
    suspend fun purgeUserContentInChat(chatId: String, targetUserId: String, periodSeconds: Long): Int {
        // periodSeconds is forwarded unchanged.
        val r = TransportManager.api.purgeUserContentInChat(chatId, targetUserId, periodSeconds)
        if (!(r["ok"]?.jsonPrimitive?.booleanOrNull == true)) {
            throw Exception(r["error"]?.jsonPrimitive?.contentOrNull ?: "PURGE_FAILED")
        }
        // A deleted value that does not read as an Int, including one that is absent, gives 0.
        return r["deleted"]?.jsonPrimitive?.intOrNull ?: 0
    }




    // --- Обновления ---
    /** Получить обновления начиная с [since]. */
    suspend fun getUpdates(since: String): UpdatesResponse {
        // The whole reply is decoded as UpdatesResponse. since is forwarded as given.
        val raw = TransportManager.api.getUpdates(since)
        return json.decodeFromJsonElement(UpdatesResponse.serializer(), raw)
    }

    /** Обновить свой профиль строковыми полями. */
    suspend fun updateProfile(fields: Map<String, String>): UpdateProfileResponse {
        // Every value goes out as a JSON string, so "42" is sent as "42" and not as the number 42.
        // Keys are written in the map's iteration order.
        val body = buildJsonObject { fields.forEach { (k, v) -> put(k, JsonPrimitive(v)) } }
        val raw = TransportManager.api.updateProfile(body)
        return json.decodeFromJsonElement(UpdateProfileResponse.serializer(), raw)
    }

    /**
     * Обновить профиль с поддержкой boolean-полей
     */
    suspend fun updateProfileMixed(
        stringFields: Map<String, String> = emptyMap(),
        boolFields: Map<String, Boolean> = emptyMap(),
    ): UpdateProfileResponse {
        // Boolean fields are put after string fields, so a key present in both maps ends up with
        // the boolean value.
        val body = buildJsonObject {
            stringFields.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
            boolFields.forEach { (k, v) -> put(k, JsonPrimitive(v)) }
        }
        val raw = TransportManager.api.updateProfile(body)
        return json.decodeFromJsonElement(UpdateProfileResponse.serializer(), raw)
    }

    // ── Mute / Pin ───────────────────────────────────────────────────────

    suspend fun muteChat(chatId: String, muted: Boolean, until: String? = null): MuteResponse {
        // An empty value unmutes; muting without an end time sends "forever"
        val untilVal = if (muted) (until ?: "forever") else ""
        // This local json holds the reply and hides the object's json field inside this function.
        // Only primitives are read, so no decoder is needed.
        val json = TransportManager.api.muteChat(chatId, untilVal)
        // Comparing the text with "true" accepts both {"ok":true} and {"ok":"true"}. A missing or
        // other value gives ok false, and no exception is thrown.
        return MuteResponse(ok = json["ok"]?.jsonPrimitive?.contentOrNull == "true")
    }

    suspend fun pinChat(chatId: String): Boolean {
        // Returns false instead of throwing when ok is missing or not "true".
        val json = TransportManager.api.pinChat(chatId)
        return json["ok"]?.jsonPrimitive?.contentOrNull == "true"
    }

    suspend fun unpinChat(chatId: String): Boolean {
        // Same reading of ok as pinChat.
        val json = TransportManager.api.unpinChat(chatId)
        return json["ok"]?.jsonPrimitive?.contentOrNull == "true"
    }

    suspend fun getMuteStatus(chatId: String): MuteStatusResponse {
        val json = TransportManager.api.getMuteStatus(chatId)
        // muted is true only when the field's text is exactly "true"; anything else, or a missing
        // field, reads as not muted.
        return MuteStatusResponse(muted = json["muted"]?.jsonPrimitive?.contentOrNull == "true")
    }

    suspend fun getFavorites(): FavoritesResponse {
        // The whole reply is decoded as FavoritesResponse.
        val raw = TransportManager.api.getFavorites()
        return json.decodeFromJsonElement(FavoritesResponse.serializer(), raw)
    }

    suspend fun saveToFavorites(text: String, forwardId: String? = null): MessageItem {
        val json = TransportManager.api.saveFavorite(text, forwardId)
        val msg = json["message"] ?: throw Exception("Пустой ответ")
        // this.json reaches the object's lenient decoder, because the local json above holds the
        // reply.
        return this.json.decodeFromJsonElement(MessageItem.serializer(), msg)
    }

    suspend fun deleteFavorite(messageId: String) {
        // The reply is not read, so only an exception from the transport signals failure.
        TransportManager.api.deleteFavorite(messageId)
    }

    // ── Messages ─────────────────────────────────────────────────────────

    suspend fun editMessage(messageId: String, newText: String) {
        // Same as deleteFavorite: the reply is ignored.
        TransportManager.api.editMessage(messageId, newText)
    }

    suspend fun deleteMessage(chatId: String, messageId: String) {
        // The reply is ignored here as well.
        TransportManager.api.deleteMessage(chatId, messageId)
    }

    suspend fun dismissServiceHint(messageId: String) {
        // The reply is ignored here as well.
        TransportManager.api.dismissServiceHint(messageId)
    }

    suspend fun uploadVoice(chatId: String, audioBytes: ByteArray, durationMs: Int, waveform: List<Float>, replyTo: String? = null): MessageItem {
        // NO_WRAP makes one line of base64, which grows the data by a third: 3000 bytes become
        // 4000 characters. The whole clip and its encoding are held in memory at once.
        val b64 = android.util.Base64.encodeToString(audioBytes, android.util.Base64.NO_WRAP)
        // The file name and MIME type are fixed, whatever the bytes contain. A reply without
        // "message" throws.
        val json = TransportManager.api.sendVoiceMessage(chatId, "voice.ogg", "audio/ogg", b64, durationMs, replyTo)
        val msg = json["message"] ?: throw Exception("Пустой ответ")
        return this.json.decodeFromJsonElement(MessageItem.serializer(), msg)
    }

    suspend fun uploadCircle(chatId: String, videoBytes: ByteArray, durationMs: Long, replyTo: String? = null): MessageItem {
        // Same encoding as uploadVoice. Here durationMs is a Long, not an Int.
        val b64 = android.util.Base64.encodeToString(videoBytes, android.util.Base64.NO_WRAP)
        val json = TransportManager.api.sendCircleMessage(chatId, b64, durationMs, replyTo)
        val msg = json["message"] ?: throw Exception("Пустой ответ")
        return this.json.decodeFromJsonElement(MessageItem.serializer(), msg)
    }

    // ── Звонки ─────────────────────────────────────────────────────────────

    suspend fun requestCall(calleeId: String, wantVideo: Boolean = false): CallRequestResponse {
        // The whole reply is decoded as CallRequestResponse.
        val raw = TransportManager.api.callRequest(calleeId, wantVideo)
        return json.decodeFromJsonElement(CallRequestResponse.serializer(), raw)
    }

    suspend fun acceptCall(callId: String): JsonObject {
        // Returns the reply untouched, with no ok check.
        return TransportManager.api.callAccept(callId)
    }

    /**
     * A null callId is forwarded as null to the transport.
     */
    suspend fun rejectCall(callId: String?) { TransportManager.api.callReject(callId) }
    suspend fun endCall(callId: String?) { TransportManager.api.callEnd(callId) }

    // ── TURN + signaling ─────────────────────────────────────

    suspend fun getIncomingCall() = json.decodeFromJsonElement<IncomingCallResponse>(
        TransportManager.api.getIncomingCalls())

    /**
     * Get TURN/STUN config from the transport's TURN credentials.
     * Returns a response with ok = false if the request or parsing fails.
     */
    suspend fun getTurnConfig(): TurnConfigResponse {
        return try {
            // Any exception inside this block, including a urls or stun_urls value that is not an
            // array of strings, ends in the catch below and gives ok=false.
            val creds = TransportManager.api.getTurnCredentials()
            // These two lists are decoded with the library's default Json rather than the shared
            // instance. For a list of strings, the two behave the same.
            val urls = creds["urls"]?.let { Json.decodeFromJsonElement<List<String>>(it) } ?: emptyList()
            val stunUrls = creds["stun_urls"]?.let { Json.decodeFromJsonElement<List<String>>(it) } ?: emptyList()
            // A missing username or credential becomes "", so ok=true does not mean the
            // credentials are non-empty.
            TurnConfigResponse(
                ok = true,
                turn = TurnServer(
                    urls = urls,
                    username = creds["username"]?.jsonPrimitive?.contentOrNull ?: "",
                    credential = creds["credential"]?.jsonPrimitive?.contentOrNull ?: ""
                ),
                stun = StunServer(urls = stunUrls)
            )
        } catch (e: Exception) {
            // Only the message is logged, not the stack trace.
            android.util.Log.w("ApiEndpoints", "getTurnConfig failed: ${e.message}")
            TurnConfigResponse(ok = false)
        }
    }

    suspend fun getCallStatus(callId: String?): String {
        return "unknown"
    }

    // ── In-transport media ──────────────────────────────

    suspend fun uploadMedia(chatId: String, fileBytes: ByteArray, fileName: String, mimeType: String, caption: String? = null, mediaGroupId: String? = null, replyTo: String? = null): MessageItem {
        // The whole file is base64-encoded in memory, and a null caption is sent as "".
        val b64 = android.util.Base64.encodeToString(fileBytes, android.util.Base64.NO_WRAP)
        val resp = TransportManager.api.sendMediaMessage(chatId, fileName, mimeType, b64, caption ?: "", mediaGroupId, replyTo)
        // The decode type is inferred from the return type MessageItem. A missing "message"
        // throws.
        return json.decodeFromJsonElement(resp["message"] ?: throw Exception("Пустой ответ"))
    }

    /** Builds the full media URL by prefixing the server URL. */
    fun getMediaUrl(mediaPath: String): String = ApiClient.getServerUrl() + mediaPath

    /** Download media bytes for the given media id or path. */
    suspend fun downloadMediaBytes(mediaId: String): ByteArray {
        // Keeps only the part after the last slash, then trims it. "files/abc" gives "abc", and
        // "abc" stays "abc", but "abc/" gives "" and throws on the next line.
        val id = mediaId.substringAfterLast("/").trim()
        if (id.isEmpty()) throw Exception("Empty media ID")
        val resp = TransportManager.api.getChatFile(id)
        // The as? cast means a missing or non-primitive data field gives "No data in response"
        // rather than an IllegalArgumentException.
        val dataB64 = (resp["data"] as? JsonPrimitive)?.contentOrNull
            ?: throw Exception("No data in response")
        // DEFAULT decoding accepts line breaks in the input. Text that is not valid base64 throws
        // IllegalArgumentException.
        return android.util.Base64.decode(dataB64, android.util.Base64.DEFAULT)
    }

    // ── Friends ──────────────────────────────────────

    /** Toggles the friend state of the given user. */
    suspend fun toggleFriend(userId: String): FriendToggleResponse {
        // The whole reply is decoded as FriendToggleResponse, with the type inferred from the
        // return type.
        val resp = TransportManager.api.friendToggle(userId)
        return json.decodeFromJsonElement(resp)
    }

    /** Check whether the target user is already in the caller's friends list. */
    suspend fun checkFriend(userId: String): FriendCheckResponse {
        // Decoded the same way as toggleFriend.
        val resp = TransportManager.api.friendCheck(userId)
        return json.decodeFromJsonElement(resp)
    }

    /** Fetch full friends list. */
    suspend fun getFriends(): List<FriendItem> {
        val resp = TransportManager.api.getFriends()
        // A missing "friends" key gives an empty list; otherwise the array is decoded in one
        // piece.
        val friendsArr = resp["friends"] ?: return emptyList()
        return json.decodeFromJsonElement(friendsArr)
    }

    /** Fetch call history. */
    suspend fun getCallHistory(limit: Int = 50): List<CallHistoryItem> {
        val resp = TransportManager.api.getCallHistory(limit)
        // limit is forwarded unchanged, and a missing "calls" key gives an empty list.
        val callsArr = resp["calls"] ?: return emptyList()
        return json.decodeFromJsonElement(callsArr)
    }

    // Wraps the transport API calls for contact groups, contacts, typing indicators, drafts and user presence.
    // ── Contact Groups ──

    suspend fun contactGroupsList(): List<ContactGroupItem> {
        // No ok field is read. An absent "groups" key gives an empty list.
        val result = TransportManager.api.contactGroupsList()
        val el = result["groups"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(ContactGroupItem.serializer()), el)
    }

    suspend fun contactGroupsCreate(name: String, color: String? = null): ContactGroupItem? {
        val result = TransportManager.api.contactGroupsCreate(name, color)
        // Returns null when "group" is absent instead of throwing, unlike folderCreate further
        // down.
        val el = result["group"] ?: return null
        return json.decodeFromJsonElement(ContactGroupItem.serializer(), el)
    }

    suspend fun contactGroupsUpdate(groupId: String, name: String? = null, color: String? = null, sortOrder: Int? = null) {
        // Optional fields are forwarded as given, nulls included. The reply is ignored.
        TransportManager.api.contactGroupsUpdate(groupId, name, color, sortOrder)
    }

    suspend fun contactGroupsDelete(groupId: String) {
        // The reply is ignored, as in the member add and remove calls below.
        TransportManager.api.contactGroupsDelete(groupId)
    }

    suspend fun contactGroupsAddMember(groupId: String, contactUserId: String) {
        TransportManager.api.contactGroupsAddMember(groupId, contactUserId)
    }

    suspend fun contactGroupsRemoveMember(groupId: String, contactUserId: String) {
        TransportManager.api.contactGroupsRemoveMember(groupId, contactUserId)
    }

    suspend fun contactGroupsGetMemberGroups(contactUserId: String): List<ContactGroupItem> {
        // Decoded like contactGroupsList, for the groups one contact belongs to.
        val result = TransportManager.api.contactGroupsGetMemberGroups(contactUserId)
        val el = result["groups"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(ContactGroupItem.serializer()), el)
    }

    suspend fun contactsListFiltered(groupId: String? = null): List<FriendItem> {
        // A null groupId is forwarded as is, and the friends array is decoded in one piece.
        val result = TransportManager.api.contactsListFiltered(groupId)
        val el = result["friends"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(FriendItem.serializer()), el)
    }

    // ── Typing Indicators ────────────────────────────

    suspend fun setTyping(chatId: String) {
        // Every exception is swallowed, so a failed typing signal never reaches the caller and the
        // call returns normally.
        try { TransportManager.api.setTyping(chatId) } catch (e: Exception) {}
    }

    suspend fun clearTyping(chatId: String) {
        // Same swallowing as setTyping.
        try { TransportManager.api.clearTyping(chatId) } catch (e: Exception) {}
    }

    // ── Drafts ────────────────────────────────────────

    /**
     * Save or update a message draft.
     */
    suspend fun draftsSet(chatId: String, content: String, updatedAt: String): JsonObject {
        // Returns the reply untouched, without checking ok.
        return TransportManager.api.draftsSet(chatId, content, updatedAt)
    }

    /** Delete a draft for a specific chat. */
    suspend fun draftsDelete(chatId: String): JsonObject {
        // Returns the reply untouched, without checking ok.
        return TransportManager.api.draftsDelete(chatId)
    }

    /**
     * List all drafts for the current user.
     */
    suspend fun draftsListMy(since: String? = null): List<DraftRow> {
        val result = TransportManager.api.draftsListMy(since)
        // The as? cast turns a missing or non-array "drafts" into an empty list instead of
        // throwing.
        val rows = result["drafts"] as? kotlinx.serialization.json.JsonArray
            ?: return emptyList()
        return rows.mapNotNull { row ->
            val obj = row as? kotlinx.serialization.json.JsonObject ?: return@mapNotNull null
            // Rows without chat_id are dropped, and non-object rows are skipped by the cast above.
            // content and updatedAt default to "".
            DraftRow(
                chatId = obj["chat_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
                content = obj["content"]?.jsonPrimitive?.contentOrNull ?: "",
                updatedAt = obj["updated_at"]?.jsonPrimitive?.contentOrNull ?: "",
                sourceDeviceId = obj["source_device_id"]?.jsonPrimitive?.contentOrNull,
            )
        }
    }

    // ── Online Status ────────────────────────────────

    suspend fun getUserPresence(userIds: List<String>): List<PresenceInfo> {
        // An empty input returns at once, without any transport call.
        if (userIds.isEmpty()) return emptyList()
        val result = TransportManager.api.getUserPresence(userIds)
        // A missing "presence" gives an empty list; otherwise the list is decoded in one piece.
        val el = result["presence"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(PresenceInfo.serializer()), el)
    }

    /** Создать блог. Id берётся из `id` ответа, иначе из `blog.id`. */
    suspend fun blogCreate(name: String, description: String?): String {
        val r = TransportManager.api.blogCreate(name, description)
        // For {"id":"b1"} the result is b1 directly. For {"blog":{"id":"b2"}} the nested path
        // below gives b2.
        val idDirect = r["id"]?.jsonPrimitive?.contentOrNull
        if (idDirect != null) return idDirect
        // A "blog" that is not an object gives null here, so the call ends in the exception below.
        val idNested = r["blog"]?.let { it as? JsonObject }
            ?.get("id")?.jsonPrimitive?.contentOrNull
        return idNested
            ?: throw Exception("blog_create: пустой ответ (нет id)")
    }

    /** Обновить настройки блога. Возвращает обновлённый блог. */
    suspend fun blogUpdate(blogId: String, fields: Map<String, JsonElement>): BlogModel {
        // The map is copied into a JSON object in iteration order. Each JsonElement passes through
        // unchanged, so the caller chooses every value's JSON type.
        val r = TransportManager.api.blogUpdate(
            blogId, buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        )
        // A reply without "blog" throws instead of returning the old model.
        val node = r["blog"]
            ?: throw Exception("blog_update: пустой ответ")
        return json.decodeFromJsonElement(BlogModel.serializer(), node)
    }

    /** Удалить блог. */
    suspend fun blogDelete(blogId: String) {
        // The reply is ignored; only a transport exception signals failure.
        TransportManager.api.blogDelete(blogId)
    }

    /** Получить один блог; при пустом ответе бросает Exception. */
    suspend fun blogGet(blogId: String): BlogModel {
        val r = TransportManager.api.blogGet(blogId)
        // A reply without "blog" throws.
        val node = r["blog"] ?: throw Exception("blog_get: пустой ответ")
        return json.decodeFromJsonElement(BlogModel.serializer(), node)
    }

    /** Мои блоги. */
    suspend fun blogListMine(): List<BlogModel> {
        val r = TransportManager.api.blogListMine()
        // No ok check. A missing "blogs" gives an empty list.
        val arr = r["blogs"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(BlogModel.serializer()), arr)
    }

    // ── Фичи блогов: монетизация, подписки, дефолты ─────────────

    /** Включить/выключить продвижение блога. */
    suspend fun blogSetPromo(blogId: String, enabled: Boolean) {
        // The flag is forwarded and the reply is ignored.
        TransportManager.api.blogSetPromo(blogId, enabled)
    }

    /** Цена платного доступа в копейках. */
    suspend fun blogSetPaidPrice(blogId: String, priceKopecks: Long?) {
        // A null price is forwarded as null. There is no range or sign check here.
        TransportManager.api.blogSetPaidPrice(blogId, priceKopecks)
    }

    /** Дефолты блога для новых постов — каждый флаг опционален. */
    suspend fun blogSetDefaults(
        blogId: String,
        commentsEnabled: Boolean? = null,
        tocEnabled: Boolean? = null,
        subscriberNotifications: Boolean? = null,
    ) {
        // Each null flag is forwarded as null rather than dropped.
        TransportManager.api.blogSetDefaults(blogId, commentsEnabled, tocEnabled, subscriberNotifications)
    }

    /** Задать темы-интересы блога. */
    suspend fun blogSetInterests(blogId: String, topicIds: List<Int>) {
        // The whole id list is sent at once, and an empty list is forwarded too.
        TransportManager.api.blogSetInterests(blogId, topicIds)
    }

    /** Подписаться на блог. */
    suspend fun blogSubscribe(blogId: String): JsonObject =
        TransportManager.api.blogSubscribe(blogId)

    /** Отписаться от блога. */
    suspend fun blogUnsubscribe(blogId: String) {
        // The reply is ignored.
        TransportManager.api.blogUnsubscribe(blogId)
    }

    /** Включить/выключить уведомления о постах блога. */
    suspend fun blogSetNotifications(blogId: String, enabled: Boolean) {
        // The flag is forwarded and the reply is ignored.
        TransportManager.api.blogSetNotifications(blogId, enabled)
    }

    /** Список моих подписок на блоги. */
    suspend fun blogListSubscriptions(): List<BlogSubscriptionModel> {
        val r = TransportManager.api.blogListSubscriptions()
        // A missing "subscriptions" gives an empty list.
        val arr = r["subscriptions"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(BlogSubscriptionModel.serializer()), arr)
    }

    // ── Посты в блог ───────────────────────────

    /** Создать пост в блоге. Возвращает id поста (из `id` или `post_id`). */
    suspend fun blogPostCreate(blogId: String, fields: Map<String, JsonElement>): String {
        val r = TransportManager.api.blogPostCreate(
            blogId, buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        )
        // id is tried first, then post_id. If neither is present, the exception text includes the
        // whole reply, so it can be long.
        return r["id"]?.jsonPrimitive?.contentOrNull
            ?: r["post_id"]?.jsonPrimitive?.contentOrNull
            ?: throw Exception("blog_post_create: не вернул id (ответ: $r)")
    }

    /** Опубликовать пост немедленно. */
    suspend fun blogPostPublish(postId: String) {
        // The reply is ignored.
        TransportManager.api.blogPostPublish(postId)
    }

    /** Запланировать публикацию поста на момент `publishAt`. */
    suspend fun blogPostSchedule(postId: String, publishAt: String) {
        // publishAt is forwarded as a string, and its format is not checked here.
        TransportManager.api.blogPostSchedule(postId, publishAt)
    }

    /** Патч полей поста. */
    suspend fun blogPostEdit(postId: String, fields: Map<String, JsonElement>) {
        val envelope = buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        // The envelope is forwarded and the reply is ignored.
        TransportManager.api.blogPostEdit(postId, envelope)
    }

    /** Удалить пост. */
    suspend fun blogPostDelete(postId: String) {
        // The reply is ignored.
        TransportManager.api.blogPostDelete(postId)
    }

    // MARK: - Блоги

    /** Получить пост по id. */
    suspend fun blogPostGet(postId: String): BlogPostModel {
        val raw = TransportManager.api.blogPostGet(postId)
        // The whole reply is decoded as BlogPostModel, not a nested field as in blogGet.
        return json.decodeFromJsonElement(BlogPostModel.serializer(), raw)
    }

    /** Страница постов блога. */
    suspend fun blogPostListInBlog(
        blogId: String, limit: Int = 50, cursor: String? = null,
    ): FeedPageModel {
        val raw = TransportManager.api.blogPostListInBlog(blogId, limit, cursor)
        val postsEl = raw["posts"]
        // A missing "posts" gives an empty page. Each post is wrapped in a FeedItemModel with only
        // post set.
        val items = postsEl?.let {
            json.decodeFromJsonElement(ListSerializer(BlogPostModel.serializer()), it)
        }?.map { FeedItemModel(post = it) } ?: emptyList()
        // The cursor stays null when absent.
        val nextCursor = raw["next_cursor"]?.jsonPrimitive?.contentOrNull
        return FeedPageModel(items = items, nextCursor = nextCursor)
    }

    /** Закрепить пост. */
    suspend fun blogPostPin(postId: String) {
        // The reply is ignored, as in unpin below.
        TransportManager.api.blogPostPin(postId)
    }

    /** Открепить пост. */
    suspend fun blogPostUnpin(postId: String) {
        TransportManager.api.blogPostUnpin(postId)
    }

    /** Закрыть/открыть комментарии. */
    suspend fun blogPostCloseComments(postId: String, closed: Boolean) {
        // The flag is forwarded and the reply is ignored.
        TransportManager.api.blogPostCloseComments(postId, closed)
    }

    /** Установить метки поста. */
    suspend fun blogPostSetMarks(postId: String, marks: List<String>) {
        // The marks list is forwarded as given.
        TransportManager.api.blogPostSetMarks(postId, marks)
    }

    /** Автосохранение черновика. */
    suspend fun blogPostAutosave(postId: String, blogId: String, snapshot: JsonObject) {
        // The snapshot object is forwarded unchanged.
        TransportManager.api.blogPostAutosave(postId, blogId, snapshot)
    }

    /** Зафиксировать просмотр. */
    suspend fun blogPostView(postId: String, citationId: String? = null) {
        // citationId defaults to null and is forwarded as such.
        TransportManager.api.blogPostView(postId, citationId)
    }

    /** Поставить реакцию. */
    suspend fun blogPostReact(postId: String, emojiId: String) {
        // The reply is ignored, as in unreact below.
        TransportManager.api.blogPostReact(postId, emojiId)
    }

    /** Убрать реакцию. */
    suspend fun blogPostUnreact(postId: String, emojiId: String) {
        TransportManager.api.blogPostUnreact(postId, emojiId)
    }

    /** Реакции на пост. */
    suspend fun blogPostListReactions(postId: String): JsonObject =
        TransportManager.api.blogPostListReactions(postId)

    /** Создать комментарий. */
    suspend fun blogCommentCreate(
        postId: String, body: String, parentId: String? = null,
    ): BlogCommentModel {
        val result = TransportManager.api.blogCommentCreate(postId, body, parentId)
        // Ответ {"comment": {...}}; без поля "comment" — ошибка
        return json.decodeFromJsonElement(BlogCommentModel.serializer(), result["comment"] ?: throw Exception("blog_comment_create: пустой ответ"))
    }

    /** Удалить комментарий. */
    suspend fun blogCommentDelete(commentId: String) {
        TransportManager.api.blogCommentDelete(commentId)
    }

    /** Список комментариев поста. */
    suspend fun blogCommentList(
        postId: String, limit: Int = 50, cursor: String? = null,
    ): BlogCommentListResponse {
        // The whole reply is decoded as BlogCommentListResponse.
        val raw = TransportManager.api.blogCommentList(postId, limit, cursor)
        return json.decodeFromJsonElement(BlogCommentListResponse.serializer(), raw)
    }

    /** Поддерево комментария. */
    suspend fun blogCommentSubtree(commentId: String): BlogCommentListResponse {
        // Decoded the same way as blogCommentList.
        val raw = TransportManager.api.blogCommentSubtree(commentId)
        return json.decodeFromJsonElement(BlogCommentListResponse.serializer(), raw)
    }

    /** Реакции на комментарий: поставить / убрать / список. */
    suspend fun blogCommentReact(commentId: String, emojiId: String) {
        // The reply is ignored, as in the unreact call below.
        TransportManager.api.blogCommentReact(commentId, emojiId)
    }

    suspend fun blogCommentUnreact(commentId: String, emojiId: String) {
        TransportManager.api.blogCommentUnreact(commentId, emojiId)
    }

    /**
     * Returns the raw reply.
     */
    suspend fun blogCommentListReactions(commentId: String): JsonObject =
        TransportManager.api.blogCommentListReactions(commentId)

    /** Прикрепить медиа к посту; alt, caption и license_url передаются, только если заданы. */
    suspend fun blogMediaAttach(
        postId: String, mediaId: String, kind: String,
        position: Int? = null, alt: String? = null, caption: String? = null, licenseUrl: String? = null,
    ): BlogPostMediaModel {
        // Only the given attributes become keys. alt "a" alone gives {"alt":"a"}, and with all
        // three null the object is empty.
        val attrs = buildJsonObject {
            alt?.let { put("alt", it) }
            caption?.let { put("caption", it) }
            licenseUrl?.let { put("license_url", it) }
        }
        // A null position is forwarded as null.
        val result = TransportManager.api.blogMediaAttach(postId, mediaId, kind, position, attrs)
        return json.decodeFromJsonElement(BlogPostMediaModel.serializer(), result["attachment"] ?: throw Exception("blog_media_attach: пустой ответ"))
    }

    // ── Blog (media / groups / feed) ─────────────────────────────────────────

    suspend fun blogMediaUpdate(
        attachmentId: String,
        fields: Map<String, JsonElement>,
    ): BlogPostMediaModel {
        // The map is copied in iteration order with values unchanged.
        val payload = buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        val resp = TransportManager.api.blogMediaUpdate(attachmentId, payload)
        // The as? cast means a non-object reply falls through to the empty-reply exception, just
        // like a missing "attachment".
        val attachElem = (resp as? JsonObject)?.get("attachment")
            ?: throw Exception("blog_media_update: пустой ответ")
        return json.decodeFromJsonElement<BlogPostMediaModel>(attachElem)
    }

    /**
     * The reply is ignored.
     */
    suspend fun blogMediaDetach(attachmentId: String) {
        TransportManager.api.blogMediaDetach(attachmentId)
    }

    suspend fun blogMediaList(postId: String): List<BlogPostMediaModel> {
        val resp = TransportManager.api.blogMediaList(postId)
        // A non-object reply or a missing "attachments" gives an empty list.
        val arr = (resp as? JsonObject)?.get("attachments") ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(BlogPostMediaModel.serializer()), arr)
    }

    /** Качает байты вложения (base64 в поле "data") и его MIME-тип с сервера. */
    suspend fun blogMediaBytes(storageKey: String): Pair<ByteArray, String?> {
        val resp = TransportManager.api.blogMediaGetBytes(storageKey)
        // error throws IllegalStateException, not a plain Exception, when data is absent.
        val dataB64 = resp["data"]?.jsonPrimitive?.contentOrNull
            ?: error("blog_media_get_bytes: no data")
        // The MIME type may be null; the bytes are returned either way.
        val mime = resp["mime_type"]?.jsonPrimitive?.contentOrNull
        return Pair(Base64.decode(dataB64, Base64.DEFAULT), mime)
    }

    suspend fun blogMediaGroupCreate(
        postId: String,
        attachmentIds: List<String>,
        title: String? = null,
    ): BlogPostImageGroupModel {
        // attachmentIds and title are forwarded as given.
        val resp = TransportManager.api.blogMediaGroupCreate(postId, attachmentIds, title)
        // Same as? handling as blogMediaUpdate: a non-object reply or a missing "group" throws.
        val grpElem = (resp as? JsonObject)?.get("group")
            ?: throw Exception("blog_media_group_create: пустой ответ")
        return json.decodeFromJsonElement<BlogPostImageGroupModel>(grpElem)
    }

    suspend fun blogMediaGroupUpdate(groupId: String, fields: Map<String, JsonElement>) {
        // The reply is ignored.
        val payload = buildJsonObject { fields.forEach { (k, v) -> put(k, v) } }
        TransportManager.api.blogMediaGroupUpdate(groupId, payload)
    }

    suspend fun blogMediaGroupDelete(groupId: String) {
        // The reply is ignored.
        TransportManager.api.blogMediaGroupDelete(groupId)
    }

    suspend fun blogFeedMain(cursor: String? = null, limit: Int = 20): FeedPageModel {
        // The whole reply is decoded as FeedPageModel, unlike the search calls below that build
        // pages by hand.
        val resp = TransportManager.api.blogFeedMain(cursor, limit)
        return json.decodeFromJsonElement(FeedPageModel.serializer(), resp)
    }

    suspend fun blogFeedBored(
        cursor: String? = null,
        limit: Int = 20,
        filterTopicIds: List<Int>? = null,
    ): FeedPageModel {
        // A null filter is forwarded as null.
        val resp = TransportManager.api.blogFeedBored(cursor, limit, filterTopicIds)
        return json.decodeFromJsonElement(FeedPageModel.serializer(), resp)
    }

    suspend fun blogPromoBan(blogId: String, reason: String? = null) {
        // The reason is optional. The reply is ignored, as in unban below.
        TransportManager.api.blogPromoBan(blogId, reason)
    }

    suspend fun blogPromoUnban(blogId: String) {
        TransportManager.api.blogPromoUnban(blogId)
    }

    /**
     * Returns the raw reply.
     */
    suspend fun blogPromoListBans(): JsonObject =
        TransportManager.api.blogPromoListBans()

    // ── Blog (search) ─────────────────────────────────────────────────────────

    suspend fun blogSearchPosts(query: String, limit: Int = 30, cursor: String? = null): FeedPageModel {
        // The page is built by hand. A non-object reply or missing "posts" gives an empty page
        // with a null cursor.
        val resp = TransportManager.api.blogSearchPosts(query, limit, cursor)
        val obj = resp as? JsonObject
        val posts = obj?.get("posts")?.let {
            json.decodeFromJsonElement(ListSerializer(BlogPostModel.serializer()), it)
        }?.map { FeedItemModel(it) } ?: emptyList()
        val nextCursor = obj?.get("next_cursor")?.jsonPrimitive?.contentOrNull
        return FeedPageModel(items = posts, nextCursor = nextCursor)
    }

    // Calls for blogs, citations, blog moderation and content marks, which forward to the
    // transport layer and decode its results.
    // ══════════════════════════════════════════════════════════════════════
    //  BLOGS — search + by-tag browse
    // ══════════════════════════════════════════════════════════════════════

    suspend fun blogSearchBlogs(query: String, limit: Int = 30, cursor: String? = null): List<BlogModel> {
        // The reply's cursor is not read, so only the list of blogs is returned.
        val data = TransportManager.api.blogSearchBlogs(query, limit, cursor)
        val arr  = data["blogs"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(BlogModel.serializer()), arr)
    }

    suspend fun blogSearchByTag(tag: String, limit: Int = 30, cursor: String? = null): FeedPageModel {
        // Same hand-built page as blogSearchPosts: a missing "posts" gives no items, and the
        // cursor stays null when absent.
        val data  = TransportManager.api.blogSearchByTag(tag, limit, cursor)
        val arr   = data["posts"]
        val items = if (arr != null)
            json.decodeFromJsonElement(
                ListSerializer(BlogPostModel.serializer()), arr).map { FeedItemModel(it) }
        else emptyList()
        val nextCur = data["next_cursor"]?.jsonPrimitive?.contentOrNull
        return FeedPageModel(items, nextCur)
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Citations + Blog Moderation + Content Marks
    // ══════════════════════════════════════════════════════════════════════

    suspend fun blogCitationRegister(postId: String, chunk: String, context: JsonObject? = null): String? {
        // Returns null when the reply has no citation_id, rather than throwing.
        val data = TransportManager.api.blogCitationRegister(postId, chunk, context)
        return data["citation_id"]?.jsonPrimitive?.contentOrNull
    }
    suspend fun blogCitationView(citationId: String) {
        // The reply is ignored.
        TransportManager.api.blogCitationView(citationId)
    }
    /**
     * These two calls return the raw reply.
     */
    suspend fun blogCitationStats(postId: String): JsonObject =
        TransportManager.api.blogCitationStats(postId)
    suspend fun blogCitationList(postId: String): JsonObject =
        TransportManager.api.blogCitationList(postId)

    /**
     * The reason is optional. The reply is ignored, as in unban below.
     */
    suspend fun blogModBan(blogId: String, targetUserId: String, reason: String? = null) {
        TransportManager.api.blogModBan(blogId, targetUserId, reason)
    }
    suspend fun blogModUnban(blogId: String, targetUserId: String) {
        TransportManager.api.blogModUnban(blogId, targetUserId)
    }
    /**
     * Returns the raw reply.
     */
    suspend fun blogModListBans(blogId: String): JsonObject =
        TransportManager.api.blogModListBans(blogId)
    /**
     * The flag is forwarded and the reply is ignored.
     */
    suspend fun blogModCloseComments(blogId: String, closed: Boolean) {
        TransportManager.api.blogModCloseComments(blogId, closed)
    }

    suspend fun contentMarksListCatalog(): List<ContentMarkCatalogModel> {
        val data = TransportManager.api.contentMarksListCatalog()
        // A missing "marks" gives an empty list.
        val arr = data["marks"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(ContentMarkCatalogModel.serializer()), arr)
    }
    suspend fun contentMarksSetPref(markCode: String, pref: String) {
        // The pref value is forwarded as given, with no check on its allowed values.
        TransportManager.api.contentMarksSetPref(markCode, pref)
    }
    suspend fun contentMarksListPrefs(): List<UserContentMarkPrefModel> {
        val data = TransportManager.api.contentMarksListPrefs()
        // A missing "prefs" gives an empty list.
        val arr = data["prefs"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(UserContentMarkPrefModel.serializer()), arr)
    }
    suspend fun contentMarksBlock(markCode: String) {
        // The reply is ignored, as in the unblock call below.
        TransportManager.api.contentMarksBlock(markCode)
    }
    suspend fun contentMarksUnblock(markCode: String) {
        TransportManager.api.contentMarksUnblock(markCode)
    }
    suspend fun contentMarksListBlocked(): List<String> {
        val data = TransportManager.api.contentMarksListBlocked()
        // A missing or non-array value gives an empty list. JSON null entries are dropped, and an
        // object entry makes jsonPrimitive throw.
        val arr = data["blocked"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it.jsonPrimitive.contentOrNull }
    }
    suspend fun contentMarksAdminSetBlog(blogId: String, marks: List<String>) {
        // The marks list is forwarded and the reply is ignored.
        TransportManager.api.contentMarksAdminSetBlog(blogId, marks)
    }
    suspend fun contentMarksAdminGetBlog(blogId: String): List<String> {
        val data = TransportManager.api.contentMarksAdminGetBlog(blogId)
        // Read the same way as contentMarksListBlocked.
        val arr = data["marks"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it.jsonPrimitive.contentOrNull }
    }

    // The support, folder, interest and profile
    // endpoints, which call the transport API and decode its JSON replies.

    /**
     * Возвращаем server `ticket_id` если есть.
     */
    suspend fun supportCreate(
        category: String, body: String, subjectKind: String?, subjectId: String?,
        attachments: List<String>,
    ): String? {
        // No ok check. A missing ticket_id gives null rather than an exception.
        val p = TransportManager.api.supportCreate(category, body, subjectKind, subjectId, attachments)
        return p["ticket_id"]?.jsonPrimitive?.contentOrNull
    }
    suspend fun supportAppend(ticketId: String, body: String, attachments: List<String>? = null) {
        // A null attachment list is forwarded as null.
        TransportManager.api.supportAppend(ticketId, body, attachments)
    }
    /**
     * Shorthand that sends no attachments.
     */
    suspend fun supportUserSendMessage(ticketId: String, body: String) = supportAppend(ticketId, body)
    suspend fun supportUserListMyTickets(status: String? = null): List<SupportTicketModel> {
        val p = TransportManager.api.supportUserListMyTickets(status)
        // A missing "tickets" gives an empty list. A null status is forwarded as is.
        val node = p["tickets"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(SupportTicketModel.serializer()), node)
    }

    /** Тикет и его сообщения; null, если в ответе нет тикета. */
    suspend fun supportUserViewTicket(ticketId: String): Pair<SupportTicketModel, List<SupportUserMessage>>? {
        val p = TransportManager.api.supportUserViewTicket(ticketId)
        // A missing ticket gives null. A missing "messages" gives an empty list while the ticket
        // is still returned.
        val ticketNode = p["ticket"] ?: return null
        val messagesNode = p["messages"]
        val ticket = json.decodeFromJsonElement(SupportTicketModel.serializer(), ticketNode)
        val messages = if (messagesNode == null) {
            emptyList()
        } else {
            json.decodeFromJsonElement(ListSerializer(SupportUserMessage.serializer()), messagesNode)
        }
        return ticket to messages
    }
    suspend fun supportL1Reply(ticketId: String, body: String, internalNote: Boolean = false) {
        // internalNote defaults to false and is forwarded as given.
        TransportManager.api.supportL1Reply(ticketId, body, internalNote)
    }
    suspend fun supportL1Close(ticketId: String, resolution: String? = null) {
        // A null resolution is forwarded as null.
        TransportManager.api.supportL1Close(ticketId, resolution)
    }

    suspend fun folderCreate(name: String, kind: String? = null): ContentFolderModel {
        val p = TransportManager.api.folderCreate(name, kind)
        // A missing "folder" throws, unlike contactGroupsCreate which returns null.
        val node = p["folder"] ?: throw Exception("folder_create: пустой ответ")
        return json.decodeFromJsonElement(ContentFolderModel.serializer(), node)
    }
    suspend fun folderRename(folderId: String, name: String) {
        // The reply is ignored, as in folderDelete below.
        TransportManager.api.folderRename(folderId, name)
    }
    suspend fun folderDelete(folderId: String) {
        TransportManager.api.folderDelete(folderId)
    }
    suspend fun folderList(): List<ContentFolderModel> {
        val p = TransportManager.api.folderList()
        // A missing "folders" gives an empty list.
        val arr = p["folders"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(ContentFolderModel.serializer()), arr)
    }
    suspend fun folderAddItem(folderId: String, itemKind: String, itemId: String) {
        // The reply is ignored, as in folderRemoveItem below.
        TransportManager.api.folderAddItem(folderId, itemKind, itemId)
    }
    suspend fun folderRemoveItem(folderId: String, itemKind: String, itemId: String) {
        TransportManager.api.folderRemoveItem(folderId, itemKind, itemId)
    }
    suspend fun folderItems(folderId: String, limit: Int = 100, cursor: String? = null): JsonObject {
        // Returns the raw reply.
        return TransportManager.api.folderItems(folderId, limit, cursor)
    }
    suspend fun folderUnifiedFeed(
        folderIds: List<String>? = null, limit: Int = 30, cursor: String? = null,
    ): JsonObject {
        // A null folder list is forwarded as null, and the raw reply is returned.
        return TransportManager.api.folderUnifiedFeed(folderIds, limit, cursor)
    }

    /**
     * Раздел «Интересы» — список тем и интересы пользователя.
     */
    suspend fun interestTopicsList(): List<InterestTopicModel> {
        val p = TransportManager.api.interestTopicsList()
        // A missing "topics" gives an empty list.
        val node = p["topics"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(InterestTopicModel.serializer()), node)
    }
    suspend fun interestsSetUser(topicIds: List<Int>) {
        // The whole id list is forwarded at once.
        TransportManager.api.interestsSetUser(topicIds)
    }
    suspend fun interestsListUser(): List<Int> {
        val p = TransportManager.api.interestsListUser()
        // Entries that do not read as an Int are dropped, so [1, 2.5] gives [1]. A missing or
        // non-array value gives an empty list.
        val arr = p["topic_ids"] as? JsonArray ?: return emptyList()
        return arr.mapNotNull { it.jsonPrimitive.intOrNull }
    }

    /**
     * Установка даты рождения.
     */
    suspend fun profileSetBirthDate(date: String) {
        // The date string is forwarded without a format check.
        TransportManager.api.profileSetBirthDate(date)
    }

    // Suspending endpoints that forward requests to the transport API and read the JSON replies.
    /**
     * Request a birth date change. Returns request_id.
     */
    suspend fun profileRequestBirthDateChange(newDate: String, reason: String? = null): String? {
        val r = TransportManager.api.profileRequestBirthDateChange(newDate, reason)
        // Returns null when the reply has no request_id.
        return r["request_id"]?.jsonPrimitive?.contentOrNull
    }

    // ── Paid blog subscriptions ──────────────────────────────

    /** Subscribe to a paid blog. */
    suspend fun blogPaidSubscribe(blogId: String, paymentToken: String? = null) {
        // A null payment token is forwarded as null.
        TransportManager.api.blogPaidSubscribe(blogId, paymentToken)
    }

    /** Cancel a paid subscription. */
    suspend fun blogPaidCancel(paidSubscriptionId: String) {
        // The reply is ignored.
        TransportManager.api.blogPaidCancel(paidSubscriptionId)
    }

    /** Returns true when the current user can see the blog's paid posts.
     *  Accepts "true" or any strict boolean true in `can_access`; anything
     *  else, or a missing field, counts as false. */
    suspend fun blogPaidCanAccess(blogId: String): Boolean {
        val r = TransportManager.api.blogPaidCanAccess(blogId)
        // The comparison is case-sensitive, so "TRUE" gives false.
        return r["can_access"]?.jsonPrimitive?.contentOrNull
            ?.let { it == "true" || it.toBooleanStrictOrNull() == true } ?: false
    }

    /** Returns your own paid subscriptions. */
    suspend fun blogPaidListMine(): List<BlogPaidSubscriptionModel> {
        val r = TransportManager.api.blogPaidListMine()
        // The cast only acts as a null check: a missing field gives an empty list, and any present
        // value is decoded as a list.
        val list = (r["paid_subscriptions"] as? JsonElement) ?: return emptyList()
        return json.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(BlogPaidSubscriptionModel.serializer()),
            list,
        )
    }

    /** Owner stats for a paid blog. Returns the raw envelope. */
    suspend fun blogPaidStatsForOwner(blogId: String): JsonObject =
        TransportManager.api.blogPaidStatsForOwner(blogId)

    // ── User interaction settings and blocking ───────────────────────────

    suspend fun userSettingsGetInteractions(): JsonObject =
        TransportManager.api.userSettingsGetInteractions()

    suspend fun userSettingsSetInteractions(settings: JsonObject) {
        // The settings object is forwarded unchanged.
        TransportManager.api.userSettingsSetInteractions(settings)
    }

    suspend fun userSettingsBlockUser(targetUserId: String) {
        // The reply is ignored, as in unblock below.
        TransportManager.api.userSettingsBlockUser(targetUserId)
    }

    suspend fun userSettingsUnblockUser(targetUserId: String) {
        TransportManager.api.userSettingsUnblockUser(targetUserId)
    }

    suspend fun userSettingsListBlocked(): List<String> {
        val r = TransportManager.api.userSettingsListBlocked()
        // A missing or non-array "blocked" gives an empty list, and JSON null entries are dropped.
        return (r["blocked"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
    }

    suspend fun blogUserGetDisableAutosave(): Boolean {
        val r = TransportManager.api.blogUserGetDisableAutosave()
        // Only the exact text "true" gives true. "yes", "TRUE" and a missing field all give false.
        val v = r["disabled"]?.jsonPrimitive?.contentOrNull
        return v != null && v.toBooleanStrictOrNull() == true
    }

    suspend fun blogUserSetDisableAutosave(disabled: Boolean) {
        // The flag is forwarded and the reply is ignored.
        TransportManager.api.blogUserSetDisableAutosave(disabled)
    }

    // ── Blog notification prefs ─────────────────────

    suspend fun blogUserGetNotificationPrefs(): JsonObject =
        TransportManager.api.blogUserGetNotificationPrefs()

    suspend fun blogUserSetNotificationPrefs(prefs: JsonObject) {
        // The prefs object is forwarded unchanged.
        TransportManager.api.blogUserSetNotificationPrefs(prefs)
    }

    // ── Scheduled messages — server-side queue ───

    /** Queues a message for the server scheduler to deliver at
     *  `scheduledFor`. Returns the scheduled_id the server assigned.
     *  Throws on transport / server error. */
    suspend fun scheduleMessage(
        chatId: String,
        contentType: String,
        text: String,
        mediaPayload: JsonObject? = null,
        scheduledFor: String,
        replyTo: String? = null,
    ): String {
        // A null media payload and a null replyTo are forwarded as null.
        val r = TransportManager.api.scheduleMessage(chatId, contentType, text, mediaPayload, scheduledFor, replyTo)
        // A missing, null or false ok counts as failure.
        val ok = r["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) {
            val err = r["error"]?.jsonPrimitive?.contentOrNull ?: "unknown"
            throw Exception(err)
        }
        // Even after ok true, a missing id throws.
        return r["scheduled_id"]?.jsonPrimitive?.contentOrNull
            ?: throw Exception("no scheduled_id in response")
    }

    /**
     * Sends content type "text" with no media payload.
     */
    suspend fun postScheduledText(chatId: String, text: String, scheduledFor: String, replyTo: String? = null): String =
        scheduleMessage(chatId, "text", text, null, scheduledFor, replyTo)

    /** Pull scheduled messages for a chat. */
    suspend fun listScheduledMessages(chatId: String): List<JsonObject> {
        // A missing "items" gives an empty list.
        val r = TransportManager.api.listScheduledMessages(chatId)
        val items = r["items"] as? JsonElement ?: return emptyList()
        // Each item stays a raw JsonObject. A non-object entry makes the list decoding throw.
        return json.decodeFromJsonElement(
            kotlinx.serialization.builtins.ListSerializer(JsonObject.serializer()),
            items,
        )
    }

    suspend fun cancelScheduledMessage(scheduledId: String) {

        // Only a literal ok true passes; otherwise the server's error or "unknown" is thrown.
        val resp = TransportManager.api.cancelScheduledMessage(scheduledId)
        if (resp["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(resp["error"]?.jsonPrimitive?.contentOrNull ?: "unknown")
        }
    }

    suspend fun editScheduledMessage(
        scheduledId: String,
        newText: String? = null,
        newScheduledFor: String? = null,
        newReplyTo: String? = null
    ) {

        // The second transport argument is always null here. The three new values are forwarded as
        // given, nulls included.
        val resp = TransportManager.api.editScheduledMessage(
            scheduledId, newText, null, newScheduledFor, newReplyTo
        )
        if (resp["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(resp["error"]?.jsonPrimitive?.contentOrNull ?: "unknown")
        }
    }

    // Throws with the server's error text unless the reply carries ok = true.
    internal fun requireOk(resp: JsonObject) {
        // Shared by the calls below. A missing, null or false ok throws with the server's error
        // text, or "unknown" when none is given.
        if (resp["ok"]?.jsonPrimitive?.booleanOrNull != true) {
            throw Exception(resp["error"]?.jsonPrimitive?.contentOrNull ?: "unknown")
        }
    }

    // ---- Parallel / paired chats ----

    suspend fun pairedAttach(mainChatId: String, name: String, isPrivate: Boolean): PairedDto {

        // requireOk runs before any field is read, so a failed reply never reaches the decoding
        // step.
        val resp = TransportManager.api.pairedAttach(mainChatId, name, isPrivate)
        requireOk(resp)
        val el = resp["paired"] ?: throw Exception("PAIRED_MISSING")
        return json.decodeFromJsonElement(PairedDto.serializer(), el)
    }

    suspend fun pairedFreeze(pairedChatId: String) {

        // Only the ok check matters; nothing is returned.
        val resp = TransportManager.api.pairedFreeze(pairedChatId)
        requireOk(resp)
    }

    suspend fun pairedUnfreeze(pairedChatId: String) {

        // Same as pairedFreeze.
        val resp = TransportManager.api.pairedUnfreeze(pairedChatId)
        requireOk(resp)
    }

    suspend fun pairedDelete(pairedChatId: String, password: String?) {

        // A null password is forwarded as null.
        val resp = TransportManager.api.pairedDelete(pairedChatId, password)
        requireOk(resp)
    }

    suspend fun pairedList(mainChatId: String): List<PairedDto> {

        val resp = TransportManager.api.pairedList(mainChatId)
        requireOk(resp)
        // Unlike the broadcast list reads below, a failed reply throws here instead of giving an
        // empty list.
        val arr = resp["paired"] ?: return emptyList()
        return json.decodeFromJsonElement(ListSerializer(PairedDto.serializer()), arr)
    }

    suspend fun pairedSetVisibilityRoles(pairedChatId: String, roleIds: List<String>) {

        // The role list is forwarded as given, and an empty list is sent too.
        val resp = TransportManager.api.pairedSetVisibilityRoles(pairedChatId, roleIds)
        requireOk(resp)
    }

    // Calls for paired chat visibility roles, paired presets and invite links, each routed
    // through the transport API and checked with requireOk before its response is decoded.
    // Paired chat visibility

    suspend fun pairedGetVisibilityRoles(pairedChatId: String): List<String> {
        // A non-array "role_ids" makes jsonArray throw.
        val resp = TransportManager.api.pairedGetVisibilityRoles(pairedChatId)
        requireOk(resp)
        val arr = resp["role_ids"] ?: return emptyList()
        // Entries are either objects carrying "role_id" or plain string ids.
        return arr.jsonArray.mapNotNull { el ->
            (el as? JsonObject)?.get("role_id")?.jsonPrimitive?.contentOrNull
                ?: (el as? JsonPrimitive)?.contentOrNull
        }
    }

    // Paired preset visibility

    suspend fun privatePairedPresetGet(mainChatId: String): PairedPresetDto {
        val resp = TransportManager.api.privatePairedPresetGet(mainChatId)
        requireOk(resp)
        // The decode type is inferred from the return type. A missing "preset" throws
        // PRESET_MISSING.
        return json.decodeFromJsonElement(resp["preset"] ?: throw Exception("PRESET_MISSING"))
    }

    suspend fun privatePairedPresetSet(mainChatId: String, roleIds: List<String>) {
        // Only the ok check is applied to the reply.
        requireOk(TransportManager.api.privatePairedPresetSet(mainChatId, roleIds))
    }

    // Invite links

    suspend fun inviteLinkCreate(
        chatId: String, vanityName: String? = null, maxUses: Int? = null,
        expiresAt: String? = null, requiresApproval: Boolean = false,
    ): InviteLinkDto {
        // Every option is forwarded as given. requiresApproval defaults to false.
        val resp = TransportManager.api.inviteLinkCreate(chatId, vanityName, maxUses, expiresAt, requiresApproval)
        requireOk(resp)
        // A missing "link" throws LINK_MISSING after the ok check.
        return json.decodeFromJsonElement(resp["link"] ?: throw Exception("LINK_MISSING"))
    }

    suspend fun inviteLinkCreatePersonal(
        chatId: String, boundUserId: String, ttlDays: Long? = null,
    ): InviteLinkDto {
        // A null ttlDays is forwarded as null.
        val resp = TransportManager.api.inviteLinkCreatePersonal(chatId, boundUserId, ttlDays)
        requireOk(resp)
        return json.decodeFromJsonElement(resp["link"] ?: throw Exception("LINK_MISSING"))
    }

    suspend fun inviteLinkRevoke(linkId: String) {
        // Only the ok check is applied to the reply.
        requireOk(TransportManager.api.inviteLinkRevoke(linkId))
    }

    suspend fun inviteLinkList(chatId: String): List<InviteLinkDto> {
        val resp = TransportManager.api.inviteLinkList(chatId)
        requireOk(resp)
        // A failed reply throws, while a missing "links" gives an empty list.
        val arr = resp["links"] ?: return emptyList()
        return json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(InviteLinkDto.serializer()), arr)
    }

    suspend fun inviteLinkUses(linkId: String): List<InviteUseEntry> {
        val resp = TransportManager.api.inviteLinkUses(linkId)
        requireOk(resp)
        // Same handling as inviteLinkList, for the "uses" field.
        val arr = resp["uses"] ?: return emptyList()
        return json.decodeFromJsonElement(kotlinx.serialization.builtins.ListSerializer(InviteUseEntry.serializer()), arr)
    }

    suspend fun inviteLinkGetByToken(token: String): InviteLinkPreviewDto {
        val resp = TransportManager.api.inviteLinkGetByToken(token)
        // A missing "preview" throws PREVIEW_MISSING.
        requireOk(resp)
        return json.decodeFromJsonElement(resp["preview"] ?: throw Exception("PREVIEW_MISSING"))
    }

    // Calls that wrap the transport API for invite links and join requests,
    // with their checks on the JSON replies.
    /**
     * Accept invite link join. Returns the server reply.
     */
    suspend fun inviteLinkJoin(token: String): JsonObject {
        val resp = TransportManager.api.inviteLinkJoin(token)
        requireOk(resp)
        // The reply is returned whole after the ok check, so callers read the fields they need.
        return resp
    }

    // ── Join Requests ──────────────────────────────────────

    /**
     * Отправить запрос на вступление.
     * Возвращает `request_id`.
     *
     * Ошибки: текст поля `error` ответа, REQUEST_MISSING, REQUEST_ID_MISSING
     */
    suspend fun joinRequestSubmit(chatId: String, message: String? = null): String {
        val resp = TransportManager.api.joinRequestSubmit(chatId, message)
        // Same rule as requireOk, written inline.
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull == true
        if (!ok) throw Exception(resp["error"]?.jsonPrimitive?.contentOrNull ?: "unknown")
        // A "request" that is not an object throws from jsonObject instead of REQUEST_MISSING.
        val request = resp["request"]?.jsonObject ?: throw Exception("REQUEST_MISSING")
        return request["request_id"]?.jsonPrimitive?.contentOrNull
            ?: throw Exception("REQUEST_ID_MISSING")
    }

    /**
     * Список запросов в группе.
     * @param status фильтр по статусу, null — все
     */
    suspend fun joinRequestList(chatId: String, status: String? = null): List<JoinRequestDto> {
        val resp = TransportManager.api.joinRequestList(chatId, status)
        requireOk(resp)
        // The return inside the argument exits with an empty list when "requests" is absent. The
        // decode type is inferred from the return type.
        return json.decodeFromJsonElement(resp["requests"] ?: return emptyList())
    }

    /** Одобрить запрос. */
    suspend fun joinRequestApprove(requestId: String) {
        val resp = TransportManager.api.joinRequestApprove(requestId)
        // Only the ok check is applied to the reply.
        requireOk(resp)
    }

    /** Одобрить несколько запросов. */
    suspend fun joinRequestApproveBulk(requestIds: List<String>): Pair<List<String>, List<String>> {
        val resp = TransportManager.api.joinRequestApproveBulk(requestIds)
        requireOk(resp)
        // For approved ["r1"] and failed ["r2"] the result is (["r1"], ["r2"]). Missing arrays
        // give empty lists.
        val approved = resp["approved"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val failed = resp["failed"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        return Pair(approved, failed)
    }

    /** Отклонить запрос. */
    suspend fun joinRequestReject(requestId: String) {
        val resp = TransportManager.api.joinRequestReject(requestId)
        // Only the ok check is applied to the reply.
        requireOk(resp)
    }

    /** Отклонить несколько запросов. */
    suspend fun joinRequestRejectBulk(requestIds: List<String>): Pair<List<String>, List<String>> {
        val resp = TransportManager.api.joinRequestRejectBulk(requestIds)
        requireOk(resp)
        // Same reading as the bulk approve call, with "rejected" in place of "approved".
        val rejected = resp["rejected"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        val failed = resp["failed"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()
        return Pair(rejected, failed)
    }

    /** Отправить ссылку восстановления. */
    suspend fun joinRequestSendRestoreLink(requestId: String) {
        val resp = TransportManager.api.joinRequestSendRestoreLink(requestId)
        // Only the ok check is applied to the reply.
        requireOk(resp)
    }

    /**
     * Расширенные данные чата.
     *
     * Возвращает ответ сервера как есть, без проверки `ok`.
     */
    suspend fun getChatInfoExtended(chatId: String): JsonObject {
        return TransportManager.api.getChatInfoExtended(chatId)
    }

    // ─── Chat Settings ─────────────────────────────

    suspend fun updateChatSettings(chatId: String, settings: JsonObject) {
        // The settings object is forwarded unchanged, then checked.
        val resp = TransportManager.api.updateChatSettings(chatId, settings)
        requireOk(resp)
    }

    suspend fun updateChatName(chatId: String, name: String) {
        // The name is forwarded unchanged, then checked.
        val resp = TransportManager.api.updateChatName(chatId, name)
        requireOk(resp)
    }

    // ─── Broadcast Channels ───────────────────────

    private fun parseSubscription(json: JsonObject): BroadcastSubscriptionDto? {
        // Only id is required. The chat, topic, user and time fields default to "", and unsubAt
        // stays null when absent.
        val id = json["id"]?.jsonPrimitive?.contentOrNull ?: return null
        val srcChat = json["source_chat_id"]?.jsonPrimitive?.contentOrNull ?: ""
        val srcTopic = json["source_topic_id"]?.jsonPrimitive?.contentOrNull ?: ""
        val dstChat = json["destination_chat_id"]?.jsonPrimitive?.contentOrNull ?: ""
        val dstTopic = json["destination_topic_id"]?.jsonPrimitive?.contentOrNull ?: ""
        val subBy = json["subscribed_by_user_id"]?.jsonPrimitive?.contentOrNull ?: ""
        val subAt = json["subscribed_at"]?.jsonPrimitive?.contentOrNull ?: ""
        val unsubAt = json["unsubscribed_at"]?.jsonPrimitive?.contentOrNull
        // Built by position, so the constructor's parameter order must match this list.
        return BroadcastSubscriptionDto(id, srcChat, srcTopic, dstChat, dstTopic, subBy, subAt, unsubAt)
    }

    suspend fun broadcastSubscribe(srcChatId: String, srcTopicId: String, destChatId: String, destTopicId: String): BroadcastSubscriptionDto {
        // The source and destination pairs are forwarded in this order.
        val resp = TransportManager.api.broadcastSubscribe(srcChatId, srcTopicId, destChatId, destTopicId)
        requireOk(resp)
        val sub = resp["subscription"]?.jsonObject ?: throw Exception("BROADCAST_SUBSCRIBE_EMPTY")
        // A subscription without id throws BROADCAST_SUBSCRIBE_PARSE.
        return parseSubscription(sub) ?: throw Exception("BROADCAST_SUBSCRIBE_PARSE")
    }

    suspend fun broadcastUnsubscribe(subscriptionId: String) {
        // Only the ok check is applied to the reply.
        val resp = TransportManager.api.broadcastUnsubscribe(subscriptionId)
        requireOk(resp)
    }

    suspend fun broadcastForceUnsubscribe(subscriptionId: String) {
        // Same as broadcastUnsubscribe, but a different transport call.
        val resp = TransportManager.api.broadcastForceUnsubscribe(subscriptionId)
        requireOk(resp)
    }

    suspend fun broadcastListSubscriptionsIncoming(chatId: String): List<BroadcastSubscriptionDto> {
        val resp = TransportManager.api.broadcastListSubscriptionsIncoming(chatId)
        // A failed reply gives an empty list instead of throwing. Non-object entries and entries
        // without id are dropped.
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) return emptyList()
        val arr = resp["subscriptions"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { elem ->
            (elem as? JsonObject)?.let { parseSubscription(it) }
        }
    }

    suspend fun broadcastListSubscriptionsOutgoing(chatId: String): List<BroadcastSubscriptionDto> {
        val resp = TransportManager.api.broadcastListSubscriptionsOutgoing(chatId)
        // Same reading as the incoming list.
        val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull ?: false
        if (!ok) return emptyList()
        val arr = resp["subscriptions"]?.jsonArray ?: return emptyList()
        return arr.mapNotNull { elem ->
            (elem as? JsonObject)?.let { parseSubscription(it) }
        }
    }

  /** Reads views_here and views_total for a single broadcast post; missing values count as 0. */
  suspend fun broadcastPostStats(sourceMessageId: String): BroadcastStatsDto {
    val resp = TransportManager.api.broadcastPostStats(sourceMessageId)
    // A failed reply throws. Missing or non-integer view counts become 0.
    requireOk(resp)
    return BroadcastStatsDto(
      resp["views_here"]?.jsonPrimitive?.longOrNull ?: 0L,
      resp["views_total"]?.jsonPrimitive?.longOrNull ?: 0L,
    )
  }

  /**
   * Paginated per-broadcast stats for the channel.
   * Returns an empty list when the response is not ok or has no posts.
   */
  suspend fun broadcastTopicStatsList(
    sourceTopicId: String,
    limit: Int = 50,
    beforeId: String? = null,
  ): List<BroadcastTopicStatsEntry> {
    val resp = TransportManager.api.broadcastTopicStatsList(sourceTopicId, limit, beforeId)
    val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull ?: false
    if (!ok) return emptyList()
    val arr = resp["posts"]?.jsonArray ?: return emptyList()
    // Entries that are not objects or lack source_message_id are skipped.
    return arr.mapNotNull { el ->
      val obj = el as? JsonObject ?: return@mapNotNull null
      // Built by position. The count at post time is read as an Int and the current count as a
      // Long, and both stay null when absent.
      BroadcastTopicStatsEntry(
        obj["source_message_id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null,
        obj["posted_at"]?.jsonPrimitive?.contentOrNull ?: "",
        obj["views_here"]?.jsonPrimitive?.longOrNull ?: 0L,
        obj["views_total"]?.jsonPrimitive?.longOrNull ?: 0L,
        obj["subscriber_count_at_post_time"]?.jsonPrimitive?.intOrNull,
        obj["current_subscriber_count"]?.jsonPrimitive?.longOrNull,
      )
    }
  }

  /**
   * Marks messages in a chat as viewed. Does nothing for an empty list;
   * throws with the server's error key when the response is not ok.
   */
  suspend fun chatMessagesMarkViewed(chatId: String, messageIds: List<String>) {
    if (messageIds.isEmpty()) return
    val resp = TransportManager.api.chatMessagesMarkViewed(chatId, messageIds)
    val ok = resp["ok"]?.jsonPrimitive?.booleanOrNull ?: false
    if (!ok) {
      val errKey = resp["error"]?.jsonPrimitive?.contentOrNull ?: "MARK_VIEWED_FAILED"
      throw Exception(errKey)
    }
  }

  /**
   * Built only by draftsListMy. chatId is always present there, and sourceDeviceId is null when
   * the reply lacks it.
   */
  data class DraftRow(val chatId: String, val content: String, val updatedAt: String, val sourceDeviceId: String?)

  /**
   * Built by chatSelfJoin. status is "" when the reply gave none.
   */
  data class SelfJoinResp(val status: String, val participantId: String?)

}
