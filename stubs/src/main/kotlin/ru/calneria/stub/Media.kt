// Stands in for the app's server for local runs and tests (not the real server): files sent over
// the transport (base64 in the frames, chunked uploads) and the media, voice and circle messages.
package ru.calneria.stub

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.TreeMap
import kotlinx.serialization.json.JsonObject

class StoredFile(val id: String, val ownerId: String, val name: String, val mime: String, val bytes: ByteArray)

class Upload(val id: String, val ownerId: String, val totalSize: Long, val name: String, val mime: String) {
    val chunks = TreeMap<Int, ByteArray>()
}

internal val mediaHandlers: Map<String, Handler> = mapOf(
    "chunked_upload_init" to { ctx, p ->
        val size = p.long("total_size")?.takeIf { it > 0 } ?: throw ApiError("INVALID_SIZE")
        val upload = Upload(newId(), ctx.me.id, size, p.need("file_name"), p.str("mime_type") ?: "application/octet-stream")
        ctx.state.uploads[upload.id] = upload
        obj("upload_id" to upload.id)
    },
    "chunked_upload_chunk" to { ctx, p ->
        val upload = ctx.upload(p)
        val index = p.int("chunk_index")?.takeIf { it >= 0 } ?: throw ApiError("INVALID_INDEX")
        upload.chunks[index] = decode(p.need("data"))
        obj("index" to index, "received" to upload.chunks.values.sumOf { it.size })
    },
    "chunked_upload_status" to { ctx, p -> obj("received_chunks" to ctx.upload(p).chunks.keys.toList()) },
    "chunked_upload_abort" to { ctx, p -> ctx.state.uploads -= ctx.upload(p).id; obj() },
    "chunked_upload_finalize" to { ctx, p ->
        val upload = ctx.upload(p)
        val bytes = ByteArrayOutputStream().apply { upload.chunks.values.forEach { write(it) } }.toByteArray()
        if (upload.chunks.keys.toList() != upload.chunks.keys.indices.toList() || bytes.size.toLong() != upload.totalSize) {
            throw ApiError("UPLOAD_INCOMPLETE")
        }
        ctx.state.uploads -= upload.id
        val file = ctx.store(upload.name, upload.mime, bytes)
        obj("file_id" to file.id, "size" to bytes.size)
    },
    "get_chat_file" to { ctx, p ->
        val file = ctx.state.files[p.need("file_id")]?.takeIf { f ->
            f.ownerId == ctx.me.id || ctx.state.messages.values.any { it.file === f && ctx.me.id in it.chat.members }
        } ?: throw ApiError("NOT_FOUND")
        obj("data" to Base64.getEncoder().encodeToString(file.bytes), "mime_type" to file.mime, "file_name" to file.name, "size" to file.bytes.size)
    },
    "send_media_message" to { ctx, p ->
        val chat = ctx.chat(p)
        val mime = p.str("mime_type") ?: "application/octet-stream"
        val file = ctx.store(p.need("file_name"), mime, decode(p.need("data_b64")))
        val type = if (mime.startsWith("image/")) "image" else "file"
        ctx.sent(ctx.post(chat, p.str("caption").orEmpty(), type, p.str("reply_to"), file, mediaGroupId = p.str("media_group_id")))
    },
    "send_voice_message" to { ctx, p ->
        val chat = ctx.chat(p)
        val file = ctx.store(p.str("file_name") ?: "voice.ogg", p.str("mime_type") ?: "audio/ogg", decode(p.need("data_b64")))
        ctx.sent(ctx.post(chat, "", "voice", p.str("reply_to"), file, p.long("duration_ms") ?: 0))
    },
    "send_circle_message" to { ctx, p ->
        val chat = ctx.chat(p)
        val file = ctx.store("circle.mp4", "video/mp4", decode(p.need("data_b64")))
        ctx.sent(ctx.post(chat, "", "circle", p.str("reply_to"), file, p.long("duration_ms") ?: 0))
    },
    "send_chunked_media_message" to { ctx, p ->
        val chat = ctx.chat(p)
        val file = ctx.state.files[p.need("media_id")]?.takeIf { it.ownerId == ctx.me.id } ?: throw ApiError("NOT_FOUND")
        val type = if (file.mime.startsWith("image/")) "image" else "file"
        // The app keeps no answer of this call: its chat shows the file from the event, as the peer's does.
        ctx.sent(ctx.post(chat, "", type, p.str("reply_to_id"), file, skipOwn = false))
    },
)

private fun decode(b64: String): ByteArray =
    try { Base64.getMimeDecoder().decode(b64) } catch (e: IllegalArgumentException) { throw ApiError("INVALID_DATA") }

private fun Ctx.upload(p: JsonObject) =
    state.uploads[p.need("upload_id")]?.takeIf { it.ownerId == me.id } ?: throw ApiError("UPLOAD_NOT_FOUND")

private fun Ctx.store(name: String, mime: String, bytes: ByteArray): StoredFile {
    if (bytes.isEmpty()) throw ApiError("EMPTY_FILE")
    return StoredFile(newId(), me.id, name, mime, bytes).also { state.files[it.id] = it }
}

private fun Ctx.sent(m: Message) = obj("message" to messageJson(m, me.id))
