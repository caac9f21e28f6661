/*
 * Paired-chat changes sent through PairedEventBus, each keyed by the paired chat id.
 */
package ru.calneria.app.data

import kotlinx.serialization.json.JsonObject

/**
 * Sealed-класс парных событий, которые рассылаются через [PairedEventBus].
 */
sealed class PairedEvent {
    /**
     * Only Attached also names the main chat, plus the paired chat's name and privacy.
     */
    data class Attached(
        val mainChatId: String,
        val pairedChatId: String,
        val name: String,
        val isPrivate: Boolean,
        val attachedBy: String,
    ) : PairedEvent()

    data class Deleted(
        val pairedChatId: String,
        val deletedBy: String,
    ) : PairedEvent()

    data class Frozen(
        val pairedChatId: String,
        val frozenBy: String,
    ) : PairedEvent()

    data class Unfrozen(
        val pairedChatId: String,
        val unfrozenBy: String,
    ) : PairedEvent()

    /**
     * Carries no acting user; role ids come with the payload kept as raw JSON.
     */
    data class VisibilityChanged(
        val pairedChatId: String,
        val roleIds: List<String>,
        val payload: JsonObject,
    ) : PairedEvent()
}
