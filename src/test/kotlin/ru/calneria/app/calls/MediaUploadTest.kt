/*
 * Drives MediaUploadPipeline end to end against the stub server and a stub peer, observing it only
 * through its shared events flow filtered to one chat. A collector launched on Dispatchers.IO
 * copies matching events into a blocking queue, and next() takes them one at a time, so the
 * assertions follow the order in which the pipeline emits. The test first checks two inputs
 * refused before any upload. It then disconnects the transport, sends a reply archive, reconnects,
 * restores the saved credentials and drains the queue, checking that the placeholder is replaced
 * and that the peer receives the reply.
 */
package ru.calneria.app.calls

import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.calneria.app.CalneriaApp
import ru.calneria.app.testing.AppRule
import ru.calneria.app.testing.StubPeer
import ru.calneria.app.testing.StubServerRule
import ru.calneria.app.transport.MediaUploadPipeline
import ru.calneria.app.transport.MediaUploadPipeline.UploadEvent
import ru.calneria.app.transport.TransportManager

@RunWith(RobolectricTestRunner::class)
@Config(application = CalneriaApp::class)
class MediaUploadTest {
    companion object {
        @get:ClassRule @JvmStatic val stub = StubServerRule()
    }

    @get:Rule val app = AppRule()

    /**
     * Builds a one-entry zip in memory; use closes the ZipOutputStream, which finishes the archive
     * before toByteArray reads the buffer. For ByteArray(1 shl 20) the entry holds 1,048,576 zero
     * bytes, a highly compressible payload.
     */
    private fun zip(name: String, content: ByteArray): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { it.putNextEntry(ZipEntry(name)); it.write(content); it.closeEntry() }
    }.toByteArray()

    @Test
    fun rejectedFilesAreToldAndAFileSentOfflineWaitsInTheQueueUntilTheLinkIsBack() {
        val me = app.signIn("Nina")
        StubPeer("Oleg").use { peer ->
            val chatId = peer.call("create_chat", "type" to "direct", "user_id" to me)["chat"]!!.jsonObject["id"]!!.jsonPrimitive.content
            val events = LinkedBlockingQueue<UploadEvent>()
            val scope = CoroutineScope(Dispatchers.IO)
            // The collector runs until scope.cancel at the end; events for other chats are
            // dropped, so unrelated traffic cannot shift the order next() sees.
            scope.launch { MediaUploadPipeline.events.collect { if (it.chatId == chatId) events.put(it) } }
            // Gives the collector time to subscribe before the first sendMedia, since an event
            // emitted before subscription would not reach it if the flow does not replay.
            Thread.sleep(200)
            // A null from poll means nothing came within ten seconds, and the test fails with «no
            // upload event».
            fun next() = events.poll(10, TimeUnit.SECONDS) ?: error("no upload event")

            // Checked before upload: an SVG and a zip bomb (a megabyte of zeros) are refused and never queued.
            MediaUploadPipeline.sendMedia(chatId, "<svg/>".toByteArray(), "logo.svg", "image/svg+xml", null, null)
            assertEquals(UploadEvent.Failed(chatId, "Не удалось обработать изображение. Попробуйте другое."), next())
            MediaUploadPipeline.sendMedia(chatId, zip("zeros.bin", ByteArray(1 shl 20)), "photos.zip", "application/zip", null, null)
            assertEquals(UploadEvent.Failed(chatId, "Не удалось обработать архив. Попробуйте другой файл."), next())

            // Offline, a plain archive sent as a reply waits in the queue behind a placeholder, and goes out
            // once the link is back, still a reply.
            val asked = peer.call("send_message", "chat_id" to chatId, "text" to "Пришлёшь заметки?")["message"]!!.jsonObject["id"]!!.jsonPrimitive.content
            // Read before disconnect and written back after connect, so TransportManager holds the
            // sign-in credentials again when drainNow sends the queued file.
            val token = TransportManager.savedToken
            val userId = TransportManager.savedUserId
            TransportManager.disconnect()
            MediaUploadPipeline.sendMedia(chatId, zip("notes.txt", "заметки к встрече".toByteArray()), "notes.zip", "application/zip", "к встрече", null, replyTo = asked)
            // While disconnected the pipeline must answer with Queued; the cast fails the test on
            // any other event, and the placeholder id is kept to match against the later Sent.
            val queued = next() as UploadEvent.Queued
            assertEquals("📄 Файл отправится, когда восстановится стабильная связь", queued.placeholder.text)

            // connect suspends, so runBlocking waits for it to return before the credentials are
            // restored and the drain starts.
            runBlocking { TransportManager.connect("127.0.0.1") }
            TransportManager.savedToken = token
            TransportManager.savedUserId = userId
            MediaUploadPipeline.drainNow()
            val sent = next() as UploadEvent.Sent
            assertEquals(queued.placeholder.id, sent.replacesId)
            // The peer's new_message must carry the caption as its text and the id of the asked
            // message as reply_to, showing that the reply target survived the queue.
            val delivered = peer.event("new_message")
            assertEquals(chatId, delivered["chat_id"]!!.jsonPrimitive.content)
            assertEquals("к встрече", delivered["message"]!!.jsonObject["text"]!!.jsonPrimitive.content)
            assertEquals(asked, delivered["message"]!!.jsonObject["reply_to"]!!.jsonPrimitive.content)
            scope.cancel()
        }
    }
}
