package ru.calneria.app.ui.blogs.bored

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.FeedItemModel
import ru.calneria.app.data.api.InterestTopicModel

/**
 * ViewModel ленты блогов «Скучно»: курсорная загрузка постов + фильтр.
 *
 * Пагинация: первая страница без cursor, дальше — по nextCursor ответа. `endReached`
 * = сервер вернул пустой nextCursor.
 *
 * Фильтр `topicIds` — список id тем. «Все» = null (любая тема).
 * Смена фильтра сбрасывает ленту и подгружает её заново.
 *
 * Ошибки не бросаются наружу: [error] несёт текст для UI, посты остаются как были.
 */
class BlogBoredViewModel : ViewModel() {

    private val _posts = MutableStateFlow<List<FeedItemModel>>(emptyList())
    val posts: StateFlow<List<FeedItemModel>> = _posts.asStateFlow()

    // первая загрузка / догрузка следующей порции
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    // pull-to-refresh (отдельно от loading)
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _cursor = MutableStateFlow<String?>(null)
    val cursor: String? get() = _cursor.value

    private val _endReached = MutableStateFlow(false)
    val endReached: StateFlow<Boolean> = _endReached.asStateFlow()

    // активный фильтр тем; null = «Все»
    private val _filter = MutableStateFlow<List<Int>?>(null)
    val filter: StateFlow<List<Int>?> = _filter.asStateFlow()

    // темы для diary-пикера компоузера (загружаются один раз)
    private val _topics = MutableStateFlow<List<InterestTopicModel>>(emptyList())
    val topics: StateFlow<List<InterestTopicModel>> = _topics.asStateFlow()
    private val _topicsLoading = MutableStateFlow(false)
    val topicsLoading: StateFlow<Boolean> = _topicsLoading.asStateFlow()

    private var loadJob: Job? = null
    private var topicsJob: Job? = null
    // номер последнего запуска load(); сбрасывать loading может только он
    private var loadGen = 0

    init { load(cursorArg = null) }

    /** Сменить фильтр тем (null/пусто = «Все»). Сбрасывает ленту и грузит заново. */
    fun setFilter(topicIds: List<Int>?) {
        // Empty and null are both normalised to null, so switching between them counts as the same
        // filter and only refreshes.
        val norm = if (topicIds.isNullOrEmpty()) null else topicIds
        // List equality is by content and order, so [1, 2] and [2, 1] count as different filters
        // and trigger a full reset.
        if (norm == _filter.value) {
            // тот же фильтр — только перезагрузка
            refresh(); return
        }
        _filter.value = norm
        loadJob?.cancel()
        // The cancelled job may not have reached its finally yet; without this, load() below
        // would see the old loading flag and skip the new filter's first page.
        _loading.value = false
        _posts.value = emptyList()
        _cursor.value = null
        _endReached.value = false
        load(cursorArg = null)
    }

    /**
     * Догрузить следующую порцию. cursorArg=null — первая страница (сброс ленты).
     * Следующая страница грузится только если ещё не [endReached] и не идёт загрузка.
     */
    fun load(cursorArg: String?) {
        // Any call, even a first-page one, is dropped while loading is still true.
        if (_loading.value) return
        if (cursorArg != null && _endReached.value) return  // дальше уже не листается
        // Shares loadJob with refresh(), so starting a load also cancels a running refresh.
        loadJob?.cancel()
        val gen = ++loadGen
        loadJob = viewModelScope.launch {
            _loading.value = true
            _error.value = null
            try {
                // The filter is read when the request starts; 20 is the page size.
                val resp = ApiEndpoints.blogFeedBored(cursorArg, 20, _filter.value)
                if (cursorArg == null) _posts.value = resp.items
                else _posts.value = _posts.value + resp.items
                _cursor.value = resp.nextCursor
                // A null or empty cursor marks the end, which stops later load(cursor) calls.
                _endReached.value = resp.nextCursor.isNullOrEmpty()
            } catch (e: Exception) {
                ensureActive() // отменённая загрузка — не ошибка
                _error.value = e.message ?: "Ошибка загрузки ленты"
            } finally {
                if (gen == loadGen) _loading.value = false
            }
        }
    }

    /** Pull-to-refresh: перечитать первую страницу (сбрасывает ленту). */
    fun refresh() {
        // Unlike load(), this ignores the loading flag and replaces any job in flight.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _refreshing.value = true
            _error.value = null
            try {
                val resp = ApiEndpoints.blogFeedBored(null, 20, _filter.value)
                _posts.value = resp.items
                _cursor.value = resp.nextCursor
                _endReached.value = resp.nextCursor.isNullOrEmpty()
            } catch (e: Exception) {
                ensureActive()
                _error.value = e.message ?: "Ошибка обновления ленты"
            } finally {
                _refreshing.value = false
            }
        }
    }

    /** Загрузить темы для diary-компоузера (кеш в [topics]; повторно не грузим). */
    fun loadTopicsIfNeeded() {
        // Topics are cached only when non-empty. A failure or an all-inactive list leaves them
        // empty, so the next call fetches again.
        if (_topics.value.isNotEmpty() || _topicsLoading.value) return
        topicsJob?.cancel()
        topicsJob = viewModelScope.launch {
            _topicsLoading.value = true
            try {
                val list = ApiEndpoints.interestTopicsList()
                // Inactive topics are dropped and the rest are ordered by ascending sortOrder.
                _topics.value = list.filter { it.isActive }.sortedBy { it.sortOrder }
            } catch (_: Exception) {
                // ошибка игнорируется — пикер остаётся пустым
            } finally {
                _topicsLoading.value = false
            }
        }
    }
}
