/*
 * Loads the main blog feed in pages of 20 and exposes posts, loading, refreshing, error and end
 * flags as read-only state flows. Creation starts the first load; load with a cursor appends the
 * next page, and refresh replaces the list from the start. Both share one job slot, so starting
 * either cancels any request still running. Each page's next cursor is kept for the following
 * call.
 */
package ru.calneria.app.ui.blogs.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.FeedItemModel

class BlogFeedViewModel : ViewModel() {
  private val _posts = kotlinx.coroutines.flow.MutableStateFlow<List<FeedItemModel>>(emptyList())
  val posts: kotlinx.coroutines.flow.StateFlow<List<FeedItemModel>> = _posts.asStateFlow()

  private val _loading = kotlinx.coroutines.flow.MutableStateFlow(false)
  val loading: kotlinx.coroutines.flow.StateFlow<Boolean> = _loading.asStateFlow()

  private val _refreshing = kotlinx.coroutines.flow.MutableStateFlow(false)
  val refreshing: kotlinx.coroutines.flow.StateFlow<Boolean> = _refreshing.asStateFlow()

  private val _error = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
  val error: kotlinx.coroutines.flow.StateFlow<String?> = _error.asStateFlow()

  private val _cursor = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
  private val _endReached = kotlinx.coroutines.flow.MutableStateFlow(false)
  val endReached: kotlinx.coroutines.flow.StateFlow<Boolean> = _endReached.asStateFlow()

  /** Текущая загрузка; отменяется перед запуском новой. */
  private var loadJob: kotlinx.coroutines.Job? = null

  val cursor: String?
    get() = _cursor.value

  init {
    load(cursorArg = null)
  }

  fun load(cursorArg: String?) {
    // Ignored while a load is running so repeated triggers don't stack; a running refresh does not
    // block it.
    if (_loading.value) return
    // Paging past the end does nothing, but a null cursor still reloads the first page.
    if (cursorArg != null && _endReached.value) return

    loadJob?.cancel()
    loadJob =
      viewModelScope.launch {
        _loading.value = true
        _error.value = null
        try {
          val page = ApiEndpoints.blogFeedMain(cursor = cursorArg, limit = 20)
          // A null cursor replaces the list; otherwise the page is appended, e.g. 20 shown plus 20
          // fetched gives 40.
          if (cursorArg == null) {
            _posts.value = page.items
          } else {
            _posts.value = _posts.value + page.items
          }
          _cursor.value = page.nextCursor
          // A null or empty next cursor marks the end, which then blocks cursor loads.
          _endReached.value = page.nextCursor.isNullOrEmpty()
        } catch (e: Exception) {
          // A job cancelled by refresh() stops here; a request timeout still shows as an error.
          ensureActive()
          _error.value = e.message ?: "Ошибка загрузки ленты"
        } finally {
          // Reset even on failure or cancellation so the guard above reopens.
          _loading.value = false
        }
      }
  }

  fun refresh() {
    loadJob?.cancel()
    loadJob =
      viewModelScope.launch {
        _refreshing.value = true
        _error.value = null
        try {
          val page = ApiEndpoints.blogFeedMain(cursor = null, limit = 20)
          _posts.value = page.items
          _cursor.value = page.nextCursor
          _endReached.value = page.nextCursor.isNullOrEmpty()
        } catch (e: Exception) {
          ensureActive()
          _error.value = e.message ?: "Ошибка обновления ленты"
        } finally {
          _refreshing.value = false
        }
      }
  }
}
