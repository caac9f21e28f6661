/*
 * Loads one blog post, with its blog, access check, reactions and author name, into state flows
 * that the post screen collects. It also supplies a WebViewClient that serves in-post media from
 * the API. load runs once from init and can be called again. It fetches the post first because the
 * blog id, reactions and author id all come from it, then fills each flow in turn and clears the
 * loading flag whatever the outcome. toggleReaction and trackViewAfterDelay change server state
 * for the same postId, and the reaction flows change only after the server call returns.
 */
package ru.calneria.app.ui.blogs.post

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayInputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BlogModel
import ru.calneria.app.data.api.BlogPostModel
import ru.calneria.app.transport.ApiException
import ru.calneria.app.transport.TransportManager

/** Пост, его блог, реакции и автор; закрытый платный пост даёт ошибку POST_FORBIDDEN. */
class BlogPostViewModel(private val postId: String) : ViewModel() {

    /**
     * True while load is running; it is set back to false in the finally block even when the post
     * request throws.
     */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _post = MutableStateFlow<BlogPostModel?>(null)
    val post: StateFlow<BlogPostModel?> = _post.asStateFlow()

    private val _blog = MutableStateFlow<BlogModel?>(null)
    val blog: StateFlow<BlogModel?> = _blog.asStateFlow()

    /**
     * Holds either the POST_FORBIDDEN marker or an exception message (UNKNOWN when the exception
     * has none); it is reset to null at the start of each load.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    /**
     * Maps emoji id to count; it is rebuilt from the post on each load and moved by one per
     * successful toggle.
     */
    private val _reactionCounts = MutableStateFlow<Map<String, Long>>(emptyMap())
    val reactionCounts: StateFlow<Map<String, Long>> = _reactionCounts.asStateFlow()

    private val _myReactions = MutableStateFlow<Set<String>>(emptySet())
    val myReactions: StateFlow<Set<String>> = _myReactions.asStateFlow()

    private val _citedViews = MutableStateFlow<Long?>(null)
    val citedViews: StateFlow<Long?> = _citedViews.asStateFlow()

    /** Null, пока блог не загружен. */
    private val _isBlogOwner = MutableStateFlow<Boolean?>(null)
    val isBlogOwner: StateFlow<Boolean?> = _isBlogOwner.asStateFlow()

    private val _authorName = MutableStateFlow<String?>(null)
    val authorName: StateFlow<String?> = _authorName.asStateFlow()

    /**
     * Loading starts as soon as the view model is created, so the screen does not have to call
     * load itself.
     */
    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                // Only this request is fatal: if it throws, the catch sets error and none of the
                // later flows are touched, so they keep the values from any earlier load.
                val p = ApiEndpoints.blogPostGet(postId)
                // A failed blog request becomes null, which leaves isBlogOwner null and skips the
                // paid-access check.
                val b = runCatching { ApiEndpoints.blogGet(p.blogId) }.getOrNull()
                _blog.value = b
                _isBlogOwner.value = b?.let { it.ownerId == TransportManager.savedUserId }
                // Платный блог без оформленной подписки: сервер отдаёт пост без текста.
                if (b?.paidSubscriptionPriceKopecks != null && !ApiEndpoints.blogPaidCanAccess(b.id)) {
                    // The post is still published below, so the screen receives both the post and
                    // this error; if blogPaidCanAccess throws, control goes to the catch and _post
                    // is not set.
                    _error.value = "POST_FORBIDDEN"
                }
                _post.value = p
                // associate keeps the last entry for a repeated emoji id, e.g. counts a=2 then a=5
                // give a→5.
                _reactionCounts.value = p.reactions.orEmpty().associate { it.emojiId to it.count }
                _myReactions.value = p.myReactions.orEmpty().toSet()
                _citedViews.value = p.citedViewCount
                // A failed profile lookup only leaves the author name null instead of failing the
                // whole load.
                _authorName.value = runCatching {
                    profileName(p.authorId)
                }.getOrNull()
            } catch (e: Exception) {
                _error.value = e.message ?: "UNKNOWN"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Keys whose request is still in flight. A key is added before the request and removed in
     * finally, so repeated taps on the same emoji are ignored until the server answers.
     */
    private val pendingReactions = mutableSetOf<String>()

    /** Ставит или снимает реакцию; счётчик меняется после ответа сервера. */
    fun toggleReaction(key: String) {
        if (!pendingReactions.add(key)) return
        // The direction is fixed from the state at tap time, before the coroutine starts.
        val mine = key in _myReactions.value
        viewModelScope.launch {
            try {
                if (mine) ApiEndpoints.blogPostUnreact(postId, key) else ApiEndpoints.blogPostReact(postId, key)
                _myReactions.value = if (mine) _myReactions.value - key else _myReactions.value + key
                // Example: count 3 with mine true gives 2; a missing count with mine true gives
                // -1, which the next line clamps to 0.
                val n = (_reactionCounts.value[key] ?: 0L) + if (mine) -1 else 1
                _reactionCounts.value = _reactionCounts.value + (key to n.coerceAtLeast(0L))
            } catch (_: ApiException) {
                // реакция не изменилась
            } finally {
                pendingReactions.remove(key)
            }
        }
    }

    /** Просмотр засчитывается, если пост открыт дольше трёх секунд. */
    suspend fun trackViewAfterDelay() {
        // If the caller's coroutine is cancelled during the delay, delay throws and the view
        // request is never made.
        delay(3_000)
        // Any failure of the view request is ignored.
        runCatching { ApiEndpoints.blogPostView(postId) }
    }
}

/** Имя пользователя из его профиля. */
private suspend fun profileName(userId: String): String? =
    TransportManager.api.getUserProfile(userId)["profile"]?.jsonObject
        ?.get("display_name")?.jsonPrimitive?.contentOrNull

/** Отдаёт WebView тела поста медиа по ссылкам vsl-media://<storage_key> через blog_media_get_bytes. */
class BlogMediaWebViewClient : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        // Returning null lets WebView load every other scheme itself.
        if (url.scheme != "vsl-media") return null
        val key = url.toString().removePrefix("vsl-media://")
        return runCatching {
            // Вызывается на фоновом потоке WebView, поэтому ожидание ответа не держит UI.
            val (bytes, mime) = runBlocking { ApiEndpoints.blogMediaBytes(key) }
            // A missing MIME type falls back to application/octet-stream and the encoding is left
            // null. Any failure in the fetch makes the method return null, so WebView handles the
            // URL itself.
            WebResourceResponse(mime ?: "application/octet-stream", null, ByteArrayInputStream(bytes))
        }.getOrNull()
    }
}
