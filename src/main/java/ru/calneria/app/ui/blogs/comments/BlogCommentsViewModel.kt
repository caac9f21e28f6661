/*
 * Holds one post's comments and derives from the flat list the root comments, each root's first
 * reply and each root's total reply count. Every change (full load, new comment, deletion) goes
 * through publish, which replaces the whole list and recomputes all derived flows from it, so
 * after each publish they describe the same list. Server calls run in viewModelScope, and in this
 * class only load sets the loading flag.
 */
package ru.calneria.app.ui.blogs.comments

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BlogCommentModel

/**
 * Комментарии поста: сервер отдаёт их плоским списком с parent_id, дерево строится здесь.
 * Удалять может автор комментария и владелец блога.
 */
class BlogCommentsViewModel(
    private val postId: String,
    private val blogOwnerId: String,
    private val currentUserId: String,
) : ViewModel() {

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _comments = MutableStateFlow<List<BlogCommentModel>>(emptyList())
    val comments: StateFlow<List<BlogCommentModel>> = _comments.asStateFlow()

    private val _roots = MutableStateFlow<List<BlogCommentModel>>(emptyList())
    val roots: StateFlow<List<BlogCommentModel>> = _roots.asStateFlow()

    /** Первый ответ на каждый корневой комментарий. */
    private val _topReplies = MutableStateFlow<Map<String, BlogCommentModel?>>(emptyMap())
    val topReplies: StateFlow<Map<String, BlogCommentModel?>> = _topReplies.asStateFlow()

    /** Число всех ответов в ветке каждого корневого комментария. */
    private val _replyCounts = MutableStateFlow<Map<String, Long>>(emptyMap())
    val replyCounts: StateFlow<Map<String, Long>> = _replyCounts.asStateFlow()

    private val _totalRoots = MutableStateFlow(0)
    val totalRoots: StateFlow<Int> = _totalRoots.asStateFlow()

    /**
     * When set, this replaces the blog-owner part of canDelete; null falls back to comparing
     * blogOwnerId with currentUserId.
     */
    private var ownerOverride: Boolean? = null

    fun setBlogOwnerOverride(value: Boolean?) {
        ownerOverride = value
    }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                // Pages of 50 are gathered until nextCursor is null and published once at the end;
                // a failure on any page drops the pages fetched so far and leaves the previous
                // comments in place.
                val all = ArrayList<BlogCommentModel>()
                var cursor: String? = null
                do {
                    val page = ApiEndpoints.blogCommentList(postId, 50, cursor)
                    all += page.comments
                    cursor = page.nextCursor
                } while (cursor != null)
                publish(all)
            } catch (e: Exception) {
                _error.value = e.message ?: "UNKNOWN"
            } finally {
                _loading.value = false
            }
        }
    }

    fun addComment(parentId: String?, body: String) {
        viewModelScope.launch {
            _error.value = null
            try {
                val c = ApiEndpoints.blogCommentCreate(postId, body, parentId)
                // The created comment is appended at the end of the list, so it becomes a root if
                // parentId is null and otherwise counts toward its root's replies.
                publish(_comments.value + c)
            } catch (e: Exception) {
                _error.value = e.message ?: "UNKNOWN"
            }
        }
    }

    /** Удаляет комментарий вместе с ответами под ним. */
    fun delete(commentId: String) {
        viewModelScope.launch {
            try {
                // The server deletion happens first; if it throws, nothing is removed locally and
                // the error is shown.
                ApiEndpoints.blogCommentDelete(commentId)
                val gone = subtreeIds(commentId)
                publish(_comments.value.filterNot { it.id in gone })
            } catch (e: Exception) {
                _error.value = e.message ?: "UNKNOWN"
            }
        }
    }

    /**
     * Example: the user is not the author and the override is false, so the result is false even
     * for the blog owner; with the override null and blogOwnerId equal to a non-empty
     * currentUserId, the result is true.
     */
    fun canDelete(c: BlogCommentModel): Boolean =
        c.authorId == currentUserId || (ownerOverride ?: (blogOwnerId == currentUserId && currentUserId.isNotEmpty()))

    fun childrenOf(all: List<BlogCommentModel>, id: String) = all.filter { it.parentId == id }

    /**
     * Counts every comment below id, not id itself, and scans the whole list at each level. Root R
     * with replies A and B, and C replying to A, gives A = 1 + 1 and B = 1, for a total of 3.
     * Parent links must form a tree; a cycle would recurse without end.
     */
    fun descendantCount(all: List<BlogCommentModel>, id: String): Long =
        childrenOf(all, id).sumOf { 1 + descendantCount(all, it.id) }

    /**
     * Includes id itself and every comment beneath it in the current list, so deleting A in the
     * example above removes A and C.
     */
    private fun subtreeIds(id: String): Set<String> =
        setOf(id) + childrenOf(_comments.value, id).flatMap { subtreeIds(it.id) }

    private fun publish(all: List<BlogCommentModel>) {
        _comments.value = all
        val roots = all.filter { it.parentId == null }
        _roots.value = roots
        // Roots without replies map to null here and to 0 in replyCounts, so every root has a key
        // in both maps.
        _topReplies.value = roots.associate { r -> r.id to childrenOf(all, r.id).firstOrNull() }
        _replyCounts.value = roots.associate { r -> r.id to descendantCount(all, r.id) }
        _totalRoots.value = roots.size
    }
}
