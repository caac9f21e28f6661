/*
 * Keeps two views of outgoing media: an in-memory list of uploads in progress, and a persistent
 * queue in which each blob is a file under the app's files directory and a Room row holds its path
 * and message metadata. Callers report an upload's start and end through uploadStarted and
 * uploadFinished, and observers see the list through the uploads StateFlow. The queue methods run
 * on the IO dispatcher and do nothing, or return an empty list, when there is no application
 * context or storage fails.
 */
package ru.calneria.app.transport

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import ru.calneria.app.CalneriaApp
import ru.calneria.app.data.local.AppDatabase
import ru.calneria.app.data.local.OutgoingMediaEntity
import ru.calneria.app.util.DebugLog

/**
 * Persistence для исходящих fallback-медиа (photos/files/media_group).
 *
 * Blob хранится в filesDir/fallback_outgoing/{id}, метаданные — в Room.
 */
object OutgoingMediaQueue {

    private const val TAG = "FB-QUEUE"
    private const val DIR = "fallback_outgoing"

    /**
     * The context is read again on each access, so queue calls stay no-ops until the app context
     * is set.
     */
    private val ctx: Context? get() = CalneriaApp.appContext
    private fun dao(c: Context) = AppDatabase.getInstance(c).outgoingMediaDao()

    /** Отправка, которая идёт сейчас (до ответа сервера или постановки в очередь). */
    data class Upload(
        val uploadId: String,
        val targetChatId: String,
        val mimeType: String,
        val queuedAt: Long = System.currentTimeMillis(),
        val progress: Int = 0,
        val error: String? = null,
    )

    private val _uploads = MutableStateFlow<List<Upload>>(emptyList())
    val uploads: StateFlow<List<Upload>> = _uploads

    /**
     * update applies the change atomically, so concurrent starts do not lose entries; an existing
     * uploadId is not checked for.
     */
    internal fun uploadStarted(upload: Upload) = _uploads.update { it + upload }

    /**
     * Removes every entry with this uploadId, so duplicates all go at once.
     */
    internal fun uploadFinished(uploadId: String) = _uploads.update { list -> list.filterNot { it.uploadId == uploadId } }

    /**
     * Сохраняет исходящий медиа-блоб для отправки через fallback transport.
     * Ошибки записи только логируются.
     */
    suspend fun enqueue(
        id: String,
        chatId: String,
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        caption: String?,
        mediaGroupId: String?,
        replyTo: String?,
    ) {
        val c = ctx ?: return
        withContext(Dispatchers.IO) {
            try {
                val dir = java.io.File(c.filesDir, DIR).apply { mkdirs() }
                // The file is named by id, so enqueueing the same id again overwrites the earlier
                // blob.
                val file = java.io.File(dir, id)
                file.writeBytes(bytes)
                // The row is inserted only after the bytes are written, so it never refers to a
                // file whose write threw.
                dao(c).insert(OutgoingMediaEntity(
                    id = id,
                    chatId = chatId,
                    filePath = file.absolutePath,
                    fileName = fileName,
                    mimeType = mimeType,
                    caption = caption,
                    mediaGroupId = mediaGroupId,
                    replyTo = replyTo,
                    queuedAt = System.currentTimeMillis(),
                ))
                DebugLog.add(TAG, "enqueued $fileName (${bytes.size} b) chat=$chatId")
            } catch (e: Exception) {
                // The caller is not told of the failure.
                DebugLog.add(TAG, "enqueue failed: ${e.message}")
            }
        }
    }

    suspend fun getAll(): List<OutgoingMediaEntity> {
        val c = ctx ?: return emptyList()
        return withContext(Dispatchers.IO) {
            // A database error returns the same empty list as an empty queue.
            try { dao(c).getAll() } catch (e: Exception) { emptyList() }
        }
    }

    suspend fun getForChat(chatId: String): List<OutgoingMediaEntity> {
        val c = ctx ?: return emptyList()
        return withContext(Dispatchers.IO) {
            try { dao(c).getByChat(chatId) } catch (e: Exception) { emptyList() }
        }
    }

    /** Удаляет запись после успешной отправки. */
    suspend fun deleteById(id: String) {
        val c = ctx ?: return
        withContext(Dispatchers.IO) {
            // Errors are dropped, so a failed delete leaves the row in place.
            try { dao(c).deleteById(id) } catch (_: Exception) {}
        }
    }
}
