package ru.calneria.app.ui.chats.topics

import kotlinx.coroutines.flow.FlowCollector

import ru.calneria.app.data.TopicEvent
import ru.calneria.app.data.api.HiddenTopicEntry

/**
 * Collector of WS [TopicEvent]s for the current chat, reacting per
 * event type:
 *
 *  • TopicCreated / TopicUpdated / TopicStateChanged / TopicPinned /
 *    TopicUnpinned / TopicPinReordered / TopicUnhidableFlagChanged →
 *    only refreshes the `topics` list (hidden is untouched).
 *  • TopicHiddenForUser → refreshes the hidden list and the topics list,
 *    which leaves out the topics the user hid.
 *  • HiddenTopicCounterUpdated → local update of the count in
 *    [_hiddenTopics] WITHOUT a network re-read (the event carries the
 *    new count).
 */
internal class TopicEventCollector(
    private val model: TopicsViewModel,
) : FlowCollector<TopicEvent> {
    override suspend fun emit(event: TopicEvent) {
        // Events are dropped while no chat is open and when they belong to another chat.
        val cur = model._chatId.value ?: return
        if (event.chatId != cur) return
        when (event) {
            is TopicEvent.TopicCreated,
            is TopicEvent.TopicUpdated,
            is TopicEvent.TopicStateChanged,
            is TopicEvent.TopicPinned,
            is TopicEvent.TopicUnpinned,
            is TopicEvent.TopicPinReordered,
            is TopicEvent.TopicUnhidableFlagChanged -> {
                // Uses the chat id checked above, so the reload targets the chat this event
                // belongs to.
                model.reloadTopicsOnly(cur)
            }
            is TopicEvent.TopicHiddenForUser -> {
                // The server's topic list leaves out the user's hidden topics, so the strip re-reads it too.
                model.reloadHiddenOnly(cur)
                model.reloadTopicsOnly(cur)
            }
            is TopicEvent.HiddenTopicCounterUpdated -> {
                // Update the count in place of what's already loaded.
                model._hiddenTopics.value = model._hiddenTopics.value.map { entry: HiddenTopicEntry ->
                    if (entry.topicId == event.topicId) entry.copy(mentionCountSinceHide = event.count) else entry
                }
            }
        }
    }
}
