/*
 * Uploads a content URI to the server in pieces. An init call returns an upload id. Each piece is
 * then read from the stream, Base64-encoded and sent with its index, and a finalize call returns
 * the file id. After each piece is sent, the progress flow gets new byte counts, rate and ETA, and
 * after finalize it gets a finished entry. abort() sets a flag that is checked before each piece.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import android.net.Uri
import android.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import ru.calneria.app.transport.TransportManager

/**
 * Клиент chunked-загрузки.
 *
 * - 1 MB raw на чанк
 * - Base64 строка передаётся в `chunkedUploadChunk`
 * - при ошибке чанка сверяемся со `status` и переотправляем чанк,
 *   если сервер его не получил
 */
class ChunkedUploader(private val context: Context) {

    /**
     * Null until the first piece is sent, and again after clear().
     */
    private val _progress = MutableStateFlow<ChunkedUploadProgress?>(null)
    val progress: StateFlow<ChunkedUploadProgress?> = _progress

    /**
     * Volatile so that an abort() from another thread is seen at the loop's next piece check.
     */
    @Volatile private var aborted = false

    fun abort() { aborted = true }

    /** Заливает content URI в chunked. Возвращает file_id на сервере. */
    suspend fun upload(uri: Uri, fileName: String, mimeType: String, totalSize: Long): String {
        // Resetting here means an abort() called before upload() has no effect.
        aborted = false
        val init = TransportManager.api.chunkedUploadInit(totalSize, fileName, mimeType)
        val uploadId = (init["upload_id"] as? JsonPrimitive)?.contentOrNull
            ?: error("init не вернул upload_id")
        val chunkCount = ((totalSize + CHUNK_SIZE - 1) / CHUNK_SIZE)
        val started = System.currentTimeMillis()

        context.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(CHUNK_SIZE)
            var index = 0
            var uploaded = 0L
            while (true) {
                if (aborted) {
                    runCatching { TransportManager.api.chunkedUploadAbort(uploadId) }
                    error("Отменено пользователем")
                }
                var read = 0
                // A single read may return fewer bytes than asked, so reading repeats until the
                // buffer is full or the stream ends. For example, a 2.5 MB file gives pieces of 1
                // MB, 1 MB and 0.5 MB, and the next read returns 0, which ends the loop.
                while (read < buffer.size) {
                    val n = input.read(buffer, read, buffer.size - read)
                    if (n <= 0) break
                    read += n
                }
                if (read <= 0) break
                // Only the short last piece is copied, so that bytes left over from the previous
                // piece are not encoded.
                val chunk = if (read == buffer.size) buffer else buffer.copyOf(read)
                val b64 = Base64.encodeToString(chunk, Base64.NO_WRAP)
                try {
                    TransportManager.api.chunkedUploadChunk(uploadId, index, b64)
                } catch (e: Exception) {
                    // один повтор, если сервер чанк не получил
                    val status = runCatching {
                        TransportManager.api.chunkedUploadStatus(uploadId)
                    }.getOrNull()
                    val received = status?.get("received_chunks")
                        ?.let { it as? JsonArray }
                        ?.mapNotNull { (it as? JsonPrimitive)?.intOrNull }
                        ?: emptyList()
                    // If the status call fails or does not list this index, the piece is resent
                    // once, and a second failure propagates. If the index is listed, the first
                    // error is ignored.
                    if (index !in received) {
                        TransportManager.api.chunkedUploadChunk(uploadId, index, b64)
                    }
                }
                uploaded += read
                val elapsed = System.currentTimeMillis() - started
                // For example, 2 MB sent in 4000 ms gives 524288 B/s, and with 3 MB total the ETA
                // is 1 MB / 524288 = 2 s.
                val bps = if (elapsed > 0) uploaded * 1000 / elapsed else 0L
                val etaSeconds = if (bps > 0) (totalSize - uploaded) / bps else 0L
                _progress.value = ChunkedUploadProgress(
                    uploadId = uploadId,
                    fileName = fileName,
                    uploadedBytes = uploaded,
                    totalBytes = totalSize,
                    rateBytesPerSec = bps,
                    etaSeconds = etaSeconds,
                )
                index++
            }
        } ?: error("не удалось открыть файл")

        // Also runs when the stream yields no bytes, so no pieces are sent.
        val finalize = TransportManager.api.chunkedUploadFinalize(uploadId)
        val fileId = (finalize["file_id"] as? JsonPrimitive)?.contentOrNull
            ?: error("finalize не вернул file_id")
        _progress.value = ChunkedUploadProgress(
            uploadId = uploadId,
            fileName = fileName,
            uploadedBytes = totalSize,
            totalBytes = totalSize,
            rateBytesPerSec = 0,
            etaSeconds = 0,
            finished = true,
        )
        return fileId
    }

    fun clear() { _progress.value = null }

    companion object {
        const val CHUNK_SIZE = 1 * 1024 * 1024
        const val THRESHOLD = 30L * 1024 * 1024
    }
}
