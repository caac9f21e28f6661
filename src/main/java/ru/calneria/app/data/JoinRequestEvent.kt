/*
 * Models join-request events on a chat: a request received from a user with an optional message,
 * decided with a status string by someone, or rejected automatically with no decider recorded.
 */
package ru.calneria.app.data

sealed class JoinRequestEvent {
    abstract val chatId: String

    data class Received(
        override val chatId: String,
        val requestId: String,
        val userId: String,
        val message: String?
    ) : JoinRequestEvent()

    data class Decided(
        override val chatId: String,
        val requestId: String,
        val status: String,
        val decidedBy: String
    ) : JoinRequestEvent()

    data class AutoRejected(
        override val chatId: String,
        val requestId: String
    ) : JoinRequestEvent()
}
