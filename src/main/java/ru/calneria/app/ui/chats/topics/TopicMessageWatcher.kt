package ru.calneria.app.ui.chats.topics

import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

import ru.calneria.app.transport.Frame

/**
 * Collector of WS frames. Whenever a new_message with the current
 * chat_id arrives, the topics list is re-read with a short debounce
 * so the counters in topic rows stay in sync.
 */
internal class TopicMessageWatcher(
    private val model: TopicsViewModel,
) : FlowCollector<Frame> {
    override suspend fun emit(frame: Frame) {
        if (frame.method != "new_message") return
        val cur = model._chatId.value ?: return
        // A missing or JSON-null chat_id yields null, which never equals cur, so the frame is
        // ignored.
        val msgChatId = frame.payload["chat_id"]
            ?.jsonPrimitive
            ?.contentOrNull
        if (msgChatId != cur) return
        // Cancelling the pending reload means only the last frame in a burst reloads. For example,
        // five messages 50 ms apart give one reload, 200 ms after the last.
        model.newMessageReloadJob?.cancel()
        model.newMessageReloadJob = model.viewModelScope.launch {
            // Debounce: a burst of messages triggers a single reload.
            delay(200)
            // Uses the chat id captured when the frame arrived.
            model.reloadTopicsOnly(cur)
        }
    }
}
