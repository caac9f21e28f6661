/*
 * Routes each upload event from the pipeline through a collector bound to this chat.
 */
package ru.calneria.app.ui.chats

import ru.calneria.app.transport.MediaUploadPipeline

// Lambda body of ChatViewModel.startEventListener
suspend fun startEventListenerRequest(chatId: String, model: ChatViewModel) {
    MediaUploadPipeline.events.collect(StartEventListenerCollector<Any?>(chatId, model))
}
