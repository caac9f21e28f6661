/*
 * Holds the state of one blog's screen as read-only StateFlows, filled by coroutine calls to
 * ApiEndpoints that init starts: blog details, the first page of posts, subscription state and
 * ownership. Posts are paged by cursor. loadPosts appends each page, stores the next cursor and
 * marks the end when no cursor comes back. A generation counter lets a reset discard results from
 * requests still in flight.
 */
package ru.calneria.app.ui.blogs.blog_view

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BlogModel
import ru.calneria.app.data.api.BlogPostModel

class BlogViewModel(private val blogId: String) : ViewModel() {

    private val _blog = MutableStateFlow<BlogModel?>(null)
    val blog: StateFlow<BlogModel?> = _blog.asStateFlow()

    private val _posts = MutableStateFlow<List<BlogPostModel>>(emptyList())
    val posts: StateFlow<List<BlogPostModel>> = _posts.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _loadingMore = MutableStateFlow(false)
    val loadingMore: StateFlow<Boolean> = _loadingMore.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _cursor = MutableStateFlow<String?>(null)
    val cursor: StateFlow<String?> = _cursor.asStateFlow()

    private val _endReached = MutableStateFlow(false)
    val endReached: StateFlow<Boolean> = _endReached.asStateFlow()

    private val _isSubscribed = MutableStateFlow(false)
    val isSubscribed: StateFlow<Boolean> = _isSubscribed.asStateFlow()

    /**
     * Starts true and stays true unless a matching subscription reports otherwise.
     */
    private val _notificationsEnabled = MutableStateFlow(true)
    val notificationsEnabled: StateFlow<Boolean> = _notificationsEnabled.asStateFlow()

    /**
     * Null means the ownership check has not finished yet, so the screen can tell "unknown" from
     * "not owner".
     */
    private val _isOwner = MutableStateFlow<Boolean?>(null)
    val isOwner: StateFlow<Boolean?> = _isOwner.asStateFlow()

    init {
        loadBlog()
        loadPosts(reset = true)
        loadSubscriptionState()
        loadOwnership()
    }

    fun loadBlog() {
        viewModelScope.launch {
            try {
                _blog.value = ApiEndpoints.blogGet(blogId)
            } catch (e: Exception) {
                // The error flow is shared with post loading, so the most recent failure
                // overwrites any earlier message.
                _error.value = e.message ?: "Не удалось загрузить блог"
            }
        }
    }

    /**
     * Each request captures this value. It writes posts, the cursor, errors or loading flags only
     * if no reset has happened since.
     */
    private var postsGeneration = 0

    fun loadPosts(reset: Boolean = false) {
        if (reset) {
            postsGeneration++
            _loading.value = false
            _loadingMore.value = false
            _posts.value = emptyList()
            _cursor.value = null
            _endReached.value = false
        }
        if (_endReached.value) return
        val isFirst = _posts.value.isEmpty()
        // The first page is guarded by _loading and later pages by _loadingMore. For example, with
        // an empty list and _loading true, a second call returns here.
        if (isFirst && _loading.value) return
        if (!isFirst && _loadingMore.value) return
        if (isFirst) _loading.value = true else _loadingMore.value = true
        val generation = postsGeneration
        viewModelScope.launch {
            try {
                // The cursor is read when the coroutine runs and is null for the first page.
                val result = ApiEndpoints.blogPostListInBlog(
                    blogId = blogId,
                    limit = 30,
                    cursor = _cursor.value
                )
                // If the captured generation is 1 and a reset has raised it to 2, this stale page
                // is dropped.
                if (generation != postsGeneration) return@launch
                val newItems = result.items.map { it.post }
                _posts.value = _posts.value + newItems
                _cursor.value = result.nextCursor
                // A null or blank cursor stops paging, and every later call returns early until a
                // reset.
                if (result.nextCursor.isNullOrBlank()) {
                    _endReached.value = true
                }
            } catch (e: Exception) {
                if (generation == postsGeneration) {
                    _error.value = e.message ?: "Не удалось загрузить посты"
                }
            } finally {
                // Both flags are cleared on success and on failure of the current request, so a
                // failed page can be requested again.
                if (generation == postsGeneration) {
                    _loading.value = false
                    _loadingMore.value = false
                }
            }
        }
    }

    fun loadMore() {
        if (_endReached.value || _loadingMore.value || _loading.value) return
        loadPosts(reset = false)
    }

    private fun loadOwnership() {
        viewModelScope.launch {
            try {
                val mine = ApiEndpoints.blogListMine()
                // This is true only when blogId appears among the user's own blogs, and false if
                // the request fails.
                _isOwner.value = mine.any { it.id == blogId }
            } catch (e: Exception) {
                _isOwner.value = false
            }
        }
    }

    private fun loadSubscriptionState() {
        viewModelScope.launch {
            try {
                val list = ApiEndpoints.blogListSubscriptions()
                // With no matching entry, the default state stays: not subscribed, with
                // notifications on.
                list.firstOrNull { it.blogId == blogId }?.let { sub ->
                    _isSubscribed.value = true
                    _notificationsEnabled.value = sub.notificationsEnabled
                }
            } catch (_: Exception) {
                // on failure the default subscription state stays
            }
        }
    }

    /**
     * This updates only local state and makes no API call.
     */
    fun onSubscriptionChanged(subscribed: Boolean, notif: Boolean) {
        _isSubscribed.value = subscribed
        _notificationsEnabled.value = notif
    }
}
