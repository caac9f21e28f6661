/*
 * Applies upload pipeline events for one chat to the view model and drops events for any other
 * chat. Queued placeholders and sent messages are prepended to the message list, and failures go
 * to the send error. Each list change also bumps the recompose signal.
 */
package ru.calneria.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.calneria.app.transport.MediaUploadPipeline

// Collector for upload events in ChatViewModel.startEventListener
class StartEventListenerCollector<T>(
    private val chatId: String,
    private val model: ChatViewModel,
) : FlowCollector<MediaUploadPipeline.UploadEvent> {
    override suspend fun emit(event: MediaUploadPipeline.UploadEvent) {
        if (event.chatId != chatId) return
        when (event) {
            is MediaUploadPipeline.UploadEvent.Queued -> {
                // Prepend the pending placeholder unless it is already listed
                model._messages.update { list ->
                    if (list.none { it.id == event.placeholder.id })
                        listOf(event.placeholder) + list
                    else list
                }
                model._recomposeSignal.value++
            }
            is MediaUploadPipeline.UploadEvent.Sent -> {
                // When replacesId is set, the sent message replaces its placeholder, and the id
                // check prevents duplicates. For example, [p1] with replacesId p1 becomes [sent],
                // but [sent, p1] becomes just [sent].
                model._messages.update { list ->
                    val cleaned = event.replacesId?.let { rid -> list.filterNot { it.id == rid } } ?: list
                    if (cleaned.any { it.id == event.message.id }) cleaned
                    else listOf(event.message) + cleaned
                }
                model._recomposeSignal.value++
                ChatListViewModel.triggerRefresh()
            }
            is MediaUploadPipeline.UploadEvent.Failed -> {
                model._sendError.value = event.error
            }
        }
    }
}
