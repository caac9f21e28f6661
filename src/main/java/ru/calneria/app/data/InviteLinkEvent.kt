/*
 * Models three invite-link events on a chat: a link created with a token, then used by a user, or
 * revoked.
 */
package ru.calneria.app.data

sealed class InviteLinkEvent {
    /**
     * Every subtype supplies it, so consumers can filter by chat without matching cases.
     */
    abstract val chatId: String

    data class Created(
        override val chatId: String,
        val linkId: String,
        val token: String,
        val createdBy: String
    ) : InviteLinkEvent()

    data class Used(
        override val chatId: String,
        val linkId: String,
        val userId: String
    ) : InviteLinkEvent()

    data class Revoked(
        override val chatId: String,
        val linkId: String,
        val revokedBy: String
    ) : InviteLinkEvent()
}
