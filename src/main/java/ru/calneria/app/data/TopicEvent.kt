/*
 * Defines a closed set of immutable topic events, each tagged with its chat id, so collectors of
 * TopicEventBus.events can filter by chat and then match on the concrete subclass with an
 * exhaustive when. Events are broadcast through TopicEventBus.emit, which can drop them once its
 * 64-event buffer is full.
 */
package ru.calneria.app.data

/** События топиков чата, рассылаемые через [TopicEventBus]. */
sealed class TopicEvent {
    /**
     * Every subclass overrides chatId, so a collector can filter by chat without a downcast.
     */
    abstract val chatId: String

    data class TopicCreated(
        override val chatId: String,
        val topicId: String,
        val payload: kotlinx.serialization.json.JsonObject,
    ) : TopicEvent()

    data class TopicUpdated(
        override val chatId: String,
        val topicId: String,
        val payload: kotlinx.serialization.json.JsonObject,
    ) : TopicEvent()

    /**
     * newState is a plain string that nothing here checks against a fixed set of values.
     */
    data class TopicStateChanged(
        override val chatId: String,
        val topicId: String,
        val newState: String,
        val payload: kotlinx.serialization.json.JsonObject,
    ) : TopicEvent()

    data class TopicPinned(
        override val chatId: String,
        val topicId: String,
        val pinOrder: Int?,
    ) : TopicEvent()

    data class TopicUnpinned(
        override val chatId: String,
        val topicId: String,
    ) : TopicEvent()

    /**
     * Carries the whole pin order as a list of topic ids, so unlike the other events it has no
     * single topicId.
     */
    data class TopicPinReordered(
        override val chatId: String,
        val orderedIds: List<String>,
    ) : TopicEvent()

    data class TopicHiddenForUser(
        override val chatId: String,
        val topicId: String,
        val hidden: Boolean,
    ) : TopicEvent()

    data class HiddenTopicCounterUpdated(
        override val chatId: String,
        val topicId: String,
        val count: Long,
    ) : TopicEvent()

    data class TopicUnhidableFlagChanged(
        override val chatId: String,
        val topicId: String,
        val unhidable: Boolean,
    ) : TopicEvent()
}
