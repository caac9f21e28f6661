/*
 * Models administrative changes in a chat as a closed set of event kinds, each tied to its chat by
 * chatId; kinds that add or change state carry a raw JSON payload, while removals and reversals
 * carry only ids.
 */
package ru.calneria.app.data

import kotlinx.serialization.json.JsonObject

/**
 * Being sealed, a when over this type can cover every subtype without an else branch.
 */
sealed class AdminChatEvent {
    /**
     * Lets any event be routed to its chat without checking its kind.
     */
    abstract val chatId: String

    data class RoleCreated(
        override val chatId: String,
        val roleId: String,
        val payload: JsonObject
    ) : AdminChatEvent()

    data class RoleUpdated(
        override val chatId: String,
        val roleId: String,
        val payload: JsonObject
    ) : AdminChatEvent()

    data class RoleDeleted(
        override val chatId: String,
        val roleId: String
    ) : AdminChatEvent()

    data class ParticipantRolesChanged(
        override val chatId: String,
        val userId: String,
        val payload: JsonObject
    ) : AdminChatEvent()

    data class UserBanned(
        override val chatId: String,
        val userId: String,
        val payload: JsonObject
    ) : AdminChatEvent()

    data class UserUnbanned(
        override val chatId: String,
        val userId: String
    ) : AdminChatEvent()

    data class UserMuted(
        override val chatId: String,
        val userId: String,
        val payload: JsonObject
    ) : AdminChatEvent()

    data class UserUnmuted(
        override val chatId: String,
        val userId: String
    ) : AdminChatEvent()

    data class UserKicked(
        override val chatId: String,
        val userId: String
    ) : AdminChatEvent()

    /**
     * Carries no role or user id; the entry's content lives only in the payload.
     */
    data class AdminLogEntryAdded(
        override val chatId: String,
        val payload: JsonObject
    ) : AdminChatEvent()
}
