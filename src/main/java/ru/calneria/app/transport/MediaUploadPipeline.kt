package ru.calneria.app.transport

import java.io.File
import java.time.OffsetDateTime
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.media.ArchiveValidator
import ru.calneria.app.media.ImageProcessingException
import ru.calneria.app.media.ImageProcessor
import ru.calneria.app.media.ValidationResult
import ru.calneria.app.util.DebugLog

/**
 * Единая точка исходящей медиа-отправки.
 *
 * Результат каждой отправки приходит подписчикам через [events] как [UploadEvent]:
 * (1) при [UploadEvent.Queued] — добавить `placeholder` в список по `chatId`;
 * (2) при [UploadEvent.Sent] — заменить placeholder с id `replacesId`
 * (или append, если `replacesId == null`) на `message`; (3) при [UploadEvent.Failed] —
 * показать `error`. Pipeline НЕ держит ссылок на состояние экрана — только emit в [events].
 *
 * Элемент очереди удаляется только после успешной отправки (или если его файл пропал),
 * см. [drainQueue].
 */
object MediaUploadPipeline {

    private const val TAG = "MEDIA-PIPE"
    private const val DRAIN_INTERVAL_MS = 20_000L
    private const val SLOW_HINT_AFTER_MS = 10_000L
    private const val VOICE_ATTEMPTS = 3

    /**
     * Исход одной отправки.
     */
    sealed class UploadEvent {
        abstract val chatId: String

        data class Queued(override val chatId: String, val placeholder: MessageItem) : UploadEvent()
        data class Sent(
            override val chatId: String,
            val message: MessageItem,
            /** null = просто append; иначе — заменить локальный placeholder с этим id на [message]. */
            val replacesId: String? = null,
        ) : UploadEvent()
        data class Failed(override val chatId: String, val error: String) : UploadEvent()
    }

    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling the rest. IO fits the
     * blocking file reads in drainQueue.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Один проход дренажа за раз. */
    private val drainMutex = Mutex()

    /**
     * With no subscriber, emissions are dropped. With subscribers, up to 64 events are buffered
     * before emit suspends.
     */
    private val _events = MutableSharedFlow<UploadEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<UploadEvent> = _events

    /**
     * Флаг «идёт отправка голосового»: выставляется на время [sendVoice].
     * Экран лишь читает поток, сам не мутирует.
     */
    private val _voiceUploading = MutableStateFlow(false)
    val voiceUploading: StateFlow<Boolean> = _voiceUploading

    /**
     * Запускает фоновый периодический дренаж очереди (первый — через [DRAIN_INTERVAL_MS])
     * и дренаж по событию `reconnected` транспорта.
     */
    fun start() {
        // Every start() call launches another loop and collector.
        scope.launch {
            delay(DRAIN_INTERVAL_MS)
            while (true) {
                drainQueue()
                delay(DRAIN_INTERVAL_MS)
            }
        }
        scope.launch {
            TransportManager.transport.events.collect { ev ->
                if (ev.method == "reconnected") drainQueue()
            }
        }
    }

    /**
     * Немедленный дренаж очереди.
     */
    fun drainNow() {
        scope.launch { drainQueue() }
    }

    /**
     * Полный путь одной медиапорции от сырых байтов до [UploadEvent].
     * Возвращается сразу — результат приходит через [events].
     */
    fun sendMedia(
        chatId: String,
        rawBytes: ByteArray,
        name: String,
        mimeType: String,
        caption: String?,
        mediaGroupId: String?,
        /** id сообщения, в ответ на которое шлётся, или null. */
        replyTo: String? = null,
    ) {
        val uploadId = UUID.randomUUID().toString()
        scope.launch {
            val processed = try {
                processForUpload(rawBytes, name, mimeType)
            } catch (rejected: MediaRejected) {
                // Rejected files are reported and never queued, because retrying the same bytes
                // would fail the same way.
                _events.emit(UploadEvent.Failed(chatId, rejected.message ?: "Файл отклонён"))
                return@launch
            }
            val (bytes, fileName, mime) = processed
            // This uses the mime returned by processing, not the caller's.
            val isImage = mime.startsWith("image/")

            // Если загрузка идёт дольше SLOW_HINT_AFTER_MS, заранее показываем placeholder.
            val slowHint = launch {
                delay(SLOW_HINT_AFTER_MS)
                _events.emit(UploadEvent.Queued(chatId, placeholder(uploadId, isImage)))
            }
            OutgoingMediaQueue.uploadStarted(OutgoingMediaQueue.Upload(uploadId, chatId, mime))
            try {
                val sent = ApiEndpoints.uploadMedia(chatId, bytes, fileName, mime, caption, mediaGroupId, replyTo)
                // Cancelling before the Sent emit keeps a late Queued from arriving after Sent for
                // the same upload.
                slowHint.cancel()
                // This id matches the one built by placeholder(), so a placeholder already shown
                // by slowHint is swapped for the sent message.
                _events.emit(UploadEvent.Sent(chatId, sent, replacesId = "queued-$uploadId"))
                DebugLog.add(TAG, "sent: $fileName")
            } catch (e: Exception) {
                // Любой провал — в очередь, отправится при дренаже.
                slowHint.cancel()
                // drainQueue builds replacesId from outgoing.id, so the queue entry's id has to
                // equal this uploadId for the placeholder to be replaced later.
                OutgoingMediaQueue.enqueue(uploadId, chatId, bytes, fileName, mime, caption, mediaGroupId, replyTo)
                _events.emit(UploadEvent.Queued(chatId, placeholder(uploadId, isImage)))
                DebugLog.add(TAG, "queued (${e.message}): $fileName")
            } finally {
                OutgoingMediaQueue.uploadFinished(uploadId)
            }
        }
    }

    private fun placeholder(uploadId: String, isImage: Boolean) = MessageItem(
        id = "queued-$uploadId",
        text = if (isImage) "📷 Фото отправится, когда восстановится стабильная связь"
        else "📄 Файл отправится, когда восстановится стабильная связь",
        messageType = "text",
        sentAt = OffsetDateTime.now().toString(), isMine = true,
    )

    /** Причина отказа, которую показываем пользователю как обычное сообщение,
     *  а не кладём в очередь. */
    private class MediaRejected(message: String) : Exception(message)

    /**
     * Проверка архивов и перекодирование картинок в WebP перед отправкой.
     * При отказе бросает [MediaRejected].
     */
    private suspend fun processForUpload(
        bytes: ByteArray,
        name: String,
        mime: String,
    ): Triple<ByteArray, String, String> {
        // Archives are checked by name before the image branch. A rejected archive never reaches
        // the upload.
        if (ArchiveValidator.isArchive(name)) {
            val validation = ArchiveValidator.validateArchive(bytes, name)
            if (validation is ValidationResult.Rejected)
                throw MediaRejected("Не удалось обработать архив. Попробуйте другой файл.")
        }
        if (!mime.startsWith("image/")) return Triple(bytes, name, mime)
        return try {
            val processed = ImageProcessor.processImage(bytes, mime, name)
            // Only the part after the last dot is replaced: "cat.png" becomes "cat.webp". A name
            // with no dot stays unchanged.
            Triple(processed.webp, name.replaceAfterLast('.', "webp"), processed.mime)
        } catch (_: ImageProcessingException) {
            throw MediaRejected("Не удалось обработать изображение. Попробуйте другое.")
        }
    }

    /**
     * Голосовые не ставятся в `OutgoingMediaQueue`: до [VOICE_ATTEMPTS] попыток с паузой
     * 3 с после каждой неудачной, затем [UploadEvent.Failed]. [voiceUploading] сбрасывается
     * при любом исходе.
     */
    fun sendVoice(
        chatId: String,
        audioBytes: ByteArray,
        durationMs: Int,
        waveform: List<Float>,
        replyTo: String? = null,
    ) {
        scope.launch {
            _voiceUploading.value = true
            try {
                var lastError: String? = null
                repeat(VOICE_ATTEMPTS) { attempt ->
                    try {
                        val sent = ApiEndpoints.uploadVoice(chatId, audioBytes, durationMs, waveform, replyTo)
                        _events.emit(UploadEvent.Sent(chatId, sent))
                        DebugLog.add(TAG, "voice sent (attempt ${attempt + 1})")
                        // Returning from launch still runs the finally block, so voiceUploading is
                        // reset on success too.
                        return@launch
                    } catch (e: Exception) {
                        lastError = e.message
                        DebugLog.add(TAG, "voice attempt ${attempt + 1} failed: ${e.message}")
                        // The pause also follows the last failed attempt, so Failed comes about 3
                        // s after the third failure.
                        delay(3_000)
                    }
                }
                // When no message was captured, the text ends after the colon.
                _events.emit(UploadEvent.Failed(chatId, "Голосовое не отправилось: ${lastError ?: ""}"))
            } finally {
                _voiceUploading.value = false
            }
        }
    }

    /**
     * Один проход по `OutgoingMediaQueue`. Удаляет элемент только после успешной
     * отправки (или если его файл пропал); при любой ошибке оставляет на следующую попытку.
     */
    private suspend fun drainQueue() {
        drainMutex.withLock {
        // This is a snapshot, so items enqueued during the pass wait for the next one.
        // The DAO lists newest first; items are sent oldest first, in the order they were queued.
        val queued = OutgoingMediaQueue.getAll().sortedBy { it.queuedAt }
        if (queued.isEmpty()) return
        DebugLog.add(TAG, "draining ${queued.size} queued")
        for (outgoing in queued) {
            try {
                val file = File(outgoing.filePath)
                // A vanished file drops its entry with no event emitted for it.
                if (!file.exists()) { OutgoingMediaQueue.deleteById(outgoing.id); continue }
                val sent = ApiEndpoints.uploadMedia(
                    outgoing.chatId, file.readBytes(), outgoing.fileName, outgoing.mimeType,
                    outgoing.caption, outgoing.mediaGroupId, outgoing.replyTo
                )
                // The entry is removed only after the server accepted the upload. If the process
                // dies here, the file may stay on disk but is not sent again.
                OutgoingMediaQueue.deleteById(outgoing.id)
                file.delete()
                _events.emit(UploadEvent.Sent(outgoing.chatId, sent, replacesId = "queued-${outgoing.id}"))
                DebugLog.add(TAG, "drained: ${outgoing.fileName}")
            } catch (e: Exception) {
                // Оставляем на следующую попытку.
                DebugLog.add(TAG, "drain ${outgoing.fileName} failed: ${e.message} — оставляем")
            }
        }
        }
    }
}
