package ru.calneria.app.ui.chats

import ru.calneria.app.transport.TransportManager
import kotlin.coroutines.cancellation.CancellationException

/** Uploads a file in chunks over the transport, then sends it as a chat message.
 *  The uploader is cleared on success and on failure. */
suspend fun uploadChunkedFile(
    uploader: ChunkedUploader,
    uri: android.net.Uri,
    displayName: String,
    mimeType: String,
    sizeBytes: Long,
    chatId: String,
    replyToId: String?,
    context: android.content.Context,
) {
    // The chat message is sent only after upload returns a media id.
    try {
        val mediaId = uploader.upload(uri, displayName, mimeType, sizeBytes)
        TransportManager.api.sendChunkedMediaMessage(chatId, mediaId, replyToId = replyToId)
        uploader.clear()
    } catch (e: CancellationException) {
        uploader.clear()
        throw e
    } catch (e: Exception) {
        android.widget.Toast.makeText(context, "Сбой загрузки: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
        // Cleared on both paths, so the next file starts from a cleared uploader.
        uploader.clear()
    }
}
