/*
 * Routes calls from the blog editor's web page to the backend API and sends each result back into
 * that page. The page calls invoke with a method name, a JSON object of parameters and a numeric
 * callback key. invoke parses the parameters, runs dispatch off the main thread, and reply
 * resolves the page's callback with either the result string or an error message. dispatch picks
 * one API call per method name and accepts both camelCase and snake_case parameter names for
 * several fields. The other JavaScript-facing methods only log or show a toast.
 */
package ru.calneria.app.ui.blogs.editor

import android.content.Context
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.transport.TransportManager

/**
 * The WebView and post id are read through providers at call time, so each reply and each
 * blog_post_get sees the current values; a reply is dropped without notice while the provider
 * returns null.
 */
internal class AndroidBridge(
    private val webViewProvider: () -> WebView?,
    private val postIdProvider: () -> String?,
    private val blogId: String,
    private val ctx: Context,
) {
    /**
     * invoke and toast share this scope; its coroutines start on the main thread.
     */
    private val scope = MainScope()

    /**
     * State-change push from the editor; only the payload size is logged.
     */
    @JavascriptInterface
    fun onStateChange(stateJson: String) { Log.v("MobileEditorBridge", "state ${stateJson.length}b") }

    @JavascriptInterface
    fun onReady() { Log.d("MobileEditorBridge", "editor ready") }

    @JavascriptInterface
    fun onError(msg: String) { Log.w("MobileEditorBridge", "editor error: $msg") }

    /**
     * Called from the page on the WebView's JavaScript thread, so the toast is launched onto the
     * main dispatcher before it is shown.
     */
    @JavascriptInterface
    fun toast(msg: String) {
        try {
            scope.launch(Dispatchers.Main) { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show() }
        } catch (_: Exception) {}
    }

    /**
     * The page must pass a callbackKey that window.bridgeResolve recognizes, because the same key
     * is echoed back with ok and the payload.
     */
    @JavascriptInterface
    fun invoke(method: String, paramsJson: String, callbackKey: Int) {
        // A string that is not valid JSON, or is valid JSON but not an object, is answered at once
        // with ok=false and dispatch is never run.
        val params = try {
            Json.parseToJsonElement(paramsJson).jsonObject
        } catch (e: Exception) {
            reply(callbackKey, ok = false, payload = "bad params json: ${e.message}")
            return
        }
        scope.launch {
            try {
                // dispatch runs on the IO dispatcher because it performs network calls; reply is
                // called back on the main thread after it returns.
                val res = withContext(Dispatchers.IO) { dispatch(method, params) }
                reply(callbackKey, ok = true, payload = res)
            } catch (e: Exception) {
                Log.w("MobileEditorBridge", "invoke $method failed", e)
                // An Exception from dispatch, such as the IllegalArgumentException from
                // throwMissing, reaches the page as ok=false with its message, or the class name
                // when the message is null.
                reply(callbackKey, ok = false, payload = e.message ?: e.javaClass.simpleName)
            }
        }
    }

    /**
     * Each branch turns one parameter object into one API call and returns a String; most return
     * the response's toString(), while create and media_attach return only an id when one is
     * found.
     */
    private suspend fun dispatch(method: String, p: JsonObject): String {
        val api = TransportManager.api
        return when (method) {
            "blog_post_get" -> {
                // The page reads the post it edits; without a post_id it is this editor's post.
                val postId = p.getString("post_id") ?: postIdProvider() ?: throwMissing("post_id")
                api.blogPostGet(postId).toString()
            }
            "blog_post_edit" -> {
                val postId = p.getString("post_id") ?: throwMissing("post_id")
                // Flat body: { title?, body_html?, preview_text?, main_image_url?, tags?, comments_enabled?, privacy_level?, content_marks?, toc_enabled? }
                val flat = buildJsonObject {
                    // Only keys present in the params are copied, so omitted fields are not sent;
                    // a key given as JSON null is copied as null.
                    for (key in listOf(
                        "title", "body_html", "preview_text", "main_image_url",
                        "tags", "comments_enabled", "privacy_level",
                        "content_marks", "toc_enabled",
                    )) p[key]?.let { put(key, it) }
                }
                api.blogPostEdit(postId, flat).toString()
            }
            "blog_post_autosave" -> {
                val postId = p.getString("post_id") ?: throwMissing("post_id")
                val flat = buildJsonObject {
                    p["title"]?.let { put("title", it) }
                    p["body_html"]?.let { put("body_html", it) }
                    p["preview_text"]?.let { put("preview_text", it) }
                    p["main_image_url"]?.let { put("main_image_url", it) }
                }
                api.blogPostAutosave(postId, null, flat).toString()
            }
            "blog_post_publish" -> {
                val postId = p.getString("post_id") ?: throwMissing("post_id")
                api.blogPostPublish(postId).toString()
            }
            "blog_post_schedule" -> {
                val postId = p.getString("post_id") ?: throwMissing("post_id")
                // "when" wins over "publish_at"; if both are absent the error names "when".
                val at = p.getString("when")
                    ?: p.getString("publish_at")
                    ?: throwMissing("when")
                api.blogPostSchedule(postId, at).toString()
            }
            "blog_post_set_marks" -> {
                val postId = p.getString("post_id") ?: throwMissing("post_id")
                // content_marks is preferred over marks. A non-array gives an empty list, and
                // elements that are not primitives or are JSON null are dropped, so ["a", {"x":1},
                // null, 3] becomes ["a", "3"].
                val marksElement = p["content_marks"] ?: p["marks"]
                val markSlugs = runCatching {
                    (marksElement as? JsonArray)?.mapNotNull { el ->
                        runCatching { el.jsonPrimitive.contentOrNull }.getOrNull()
                    } ?: emptyList()
                }.getOrDefault(emptyList())
                api.blogPostSetMarks(postId, markSlugs).toString()
            }
            "blog_post_create" -> {
                // Falls back to the blogId this bridge was built with; the post is created with an
                // empty body.
                val targetBlogId = p.getString("blog_id") ?: blogId
                val body = buildJsonObject { }
                val res = api.blogPostCreate(targetBlogId, body)
                // Server may return a full post object or a bare post_id; reply with the id.
                val post = res["post"]?.let { runCatching { it.jsonObject }.getOrNull() }
                // Lookup order is post.id, then post_id, then id, and only then the whole response
                // as a string.
                return post?.getString("id")
                    ?: res.getString("post_id")
                    ?: res.getString("id")
                    ?: res.toString()
            }
            "blog_media_attach" -> {
                val pid = p.getString("postId")
                    ?: p.getString("post_id")
                    ?: throwMissing("postId")
                val kind = p.getString("kind") ?: throwMissing("kind")
                val storageKey = p.getString("storageKey")
                    ?: p.getString("storage_key")
                    ?: throwMissing("storageKey")
                // position defaults to 0 and mediaId to storageKey, so {kind, storageKey:"k1"}
                // attaches with media id "k1" at position 0.
                val position = p.getInt("position") ?: 0
                val mediaId = p.getString("mediaId")
                    ?: p.getString("media_id")
                    ?: storageKey
                val body = buildJsonObject {
                    p["alt"]?.let { put("alt", it) }
                    p["caption"]?.let { put("caption", it) }
                    p["license"]?.let { put("license", it) }
                    // storage_key is always sent in the body, even when the page passed only
                    // storageKey.
                    put("storage_key", JsonPrimitive(storageKey))
                }
                val res = api.blogMediaAttach(pid, mediaId, kind, position, body)
                return (res.getString("media_id")
                    ?: res.getString("id"))
                    ?: res.toString()
            }
            "blog_media_update" -> {
                val mid = p.getString("mediaId")
                    ?: p.getString("media_id")
                    ?: throwMissing("mediaId")
                val body = buildJsonObject {
                    p["alt"]?.let { put("alt", it) }
                    p["caption"]?.let { put("caption", it) }
                    // Unlike attach, position is passed through as the raw JSON element rather
                    // than read as an Int.
                    p["position"]?.let { put("position", it) }
                }
                api.blogMediaUpdate(mid, body).toString()
            }
            "blog_media_detach" -> {
                val mid = p.getString("mediaId")
                    ?: p.getString("media_id")
                    ?: throwMissing("mediaId")
                api.blogMediaDetach(mid).toString()
            }
            "blog_media_list" -> {
                val pid = p.getString("postId")
                    ?: p.getString("post_id")
                    ?: throwMissing("postId")
                api.blogMediaList(pid).toString()
            }
            "chunked_upload_init" -> {
                // The size is read with getInt and widened to Long for the API call.
                val totalSize = p.getInt("totalSize")
                    ?: p.getInt("total_size")
                    ?: throwMissing("totalSize")
                // Missing names fall back to "blob.bin" and "application/octet-stream".
                val fileName = p.getString("fileName")
                    ?: p.getString("file_name")
                    ?: "blob.bin"
                val mimeType = p.getString("mimeType")
                    ?: p.getString("mime_type")
                    ?: "application/octet-stream"
                api.chunkedUploadInit(totalSize.toLong(), fileName, mimeType).toString()
            }
            "chunked_upload_chunk" -> {
                val uploadId = p.getString("uploadId")
                    ?: p.getString("upload_id")
                    ?: throwMissing("uploadId")
                val index = p.getInt("chunkIndex")
                    ?: p.getInt("chunk_index")
                    ?: throwMissing("chunkIndex")
                // The chunk is passed on as the string the page sent, with no decoding here.
                val data = p.getString("data")
                    ?: throwMissing("data")
                api.chunkedUploadChunk(uploadId, index, data).toString()
            }
            "chunked_upload_finalize" -> {
                val uploadId = p.getString("uploadId")
                    ?: p.getString("upload_id")
                    ?: throwMissing("uploadId")
                api.chunkedUploadFinalize(uploadId).toString()
            }
            "chunked_upload_abort" -> {
                val uploadId = p.getString("uploadId")
                    ?: p.getString("upload_id")
                    ?: throwMissing("uploadId")
                api.chunkedUploadAbort(uploadId).toString()
            }
            "blog_search_blogs" -> {
                // These two calls go through ApiEndpoints rather than TransportManager.api; an
                // absent query is sent as "".
                val q = p.getString("query") ?: ""
                ApiEndpoints.blogSearchBlogs(q).toString()
            }
            "blog_search_posts" -> {
                val q = p.getString("query") ?: ""
                ApiEndpoints.blogSearchPosts(q).toString()
            }
            else -> {
                Log.w("MobileEditorBridge", "method not implemented: $method (params=$p)")
                // NotImplementedError is an Error, not an Exception, so the catch in invoke does
                // not handle it.
                throw NotImplementedError("NOT_IMPLEMENTED: $method")
            }
        }
    }

    /**
     * Returns without effect if the WebView is gone. The payload is written as a JavaScript
     * literal: a String is encoded as a JSON string, so a result of {"id":1} with key 7 becomes
     * window.bridgeResolve(7, true, "{\"id\":1}"); and quotes inside it cannot end the script
     * early.
     */
    private fun reply(key: Int, ok: Boolean, payload: Any?) {
        val wv = webViewProvider() ?: return
        val json = when (payload) {
            null -> "null"
            is String -> kotlinx.serialization.json.Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(payload))
            is Number, is Boolean -> payload.toString()
            else -> kotlinx.serialization.json.Json.encodeToString(JsonPrimitive.serializer(), JsonPrimitive(payload.toString()))
        }
        val js = "window.bridgeResolve($key, $ok, $json);"
        // Posted to the WebView because evaluateJavascript must be called on the UI thread.
        wv.post { wv.evaluateJavascript(js, null) }
    }

    private fun emptyMapJson(): Map<String, JsonElement> = emptyMap()

    /**
     * Returns Nothing, so it can close an elvis chain and give a non-null value type.
     */
    private fun throwMissing(field: String): Nothing =
        throw IllegalArgumentException("missing field: $field")
}
