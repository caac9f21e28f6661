/*
 * Loads one chat's admin log into observable state flows: a first page plus per-category counts,
 * further pages appended by cursor, and single-entry reverts. refresh cancels any running reload
 * or page load and restarts from the first page, using the filter as it stood at the call.
 * setFilter and each matching bus event both go through refresh. loadMore appends only when a
 * cursor exists and nothing is in flight, so a page never lands on top of a newer reload. revert
 * calls the server, then refreshes and reports through a callback.
 */
package ru.calneria.app.ui.chats.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import ru.calneria.app.data.AdminChatEvent
import ru.calneria.app.data.ChatAdminEventBus
import ru.calneria.app.data.api.AdminLogEntry
import ru.calneria.app.data.api.ApiEndpoints

/**
 * ViewModel журнала администрирования одного чата. Держит локальное
 * состояние: основную пагинированную ленту, сводные счётчики по
 * категориям под текущие фильтры и живое авто-обновление через
 * [ChatAdminEventBus]: любое событие [AdminChatEvent.AdminLogEntryAdded]
 * этого чата перезагружает первую страницу журнала.
 * Читает [ApiEndpoints] напрямую.
 */
class AdminLogViewModel(private val chatId: String) : ViewModel() {

    data class Filter(
        val periodFrom: String? = null,
        val periodTo: String? = null,
        val actorUserId: String? = null,
        val targetUserId: String? = null,
        val category: String? = null,
        val textSearch: String? = null
    ) {
        /**
         * Counts the non-null fields. textSearch counts only when it is not blank, while the other
         * fields count even when they are empty strings. For example, category="ban" with
         * textSearch="  " gives 1.
         */
        fun activeCount(): Int = listOfNotNull(
            periodFrom, periodTo, actorUserId, targetUserId,
            category, textSearch.takeIf { !it.isNullOrBlank() }
        ).size
    }

    private val _entries = MutableStateFlow<List<AdminLogEntry>>(emptyList())
    val entries: StateFlow<List<AdminLogEntry>> = _entries.asStateFlow()

    private val _counts = MutableStateFlow<Map<String, Int>>(emptyMap())
    val counts: StateFlow<Map<String, Int>> = _counts.asStateFlow()

    private val _filter = MutableStateFlow(Filter())
    val filter: StateFlow<Filter> = _filter.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _nextCursor = MutableStateFlow<String?>(null)
    val nextCursor: StateFlow<String?> = _nextCursor.asStateFlow()

    /**
     * Kept so refresh can cancel work in flight and loadMore can see whether either job is still
     * running.
     */
    private var refreshJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        refresh()
        // Живое обновление: реагируем на любую новую запись журнала в этом чате.
        viewModelScope.launch {
            // Events from other chats and of other types are dropped. Each match starts a full
            // refresh, which cancels the previous one, so a burst of events ends in a single
            // surviving reload.
            ChatAdminEventBus.events
                .filter { it.chatId == chatId && it is AdminChatEvent.AdminLogEntryAdded }
                .collect { refresh() }
        }
    }

    fun setFilter(f: Filter) {
        _filter.value = f
        refresh()
    }

    /** Сбросить + перезагрузить первую страницу и счётчики под текущие фильтры. */
    fun refresh() {
        // The filter is read before launching, so this request keeps the filter current at call
        // time. An earlier call still in flight is cancelled, so only the latest sets the state.
        val f = _filter.value
        refreshJob?.cancel()
        // Cancelling the page load keeps a page fetched with an old cursor from being appended to
        // the new first page.
        loadMoreJob?.cancel()
        refreshJob = viewModelScope.launch {
            _loading.value = true
            try {
                val resp = withContext(Dispatchers.IO) {
                    ApiEndpoints.chatAdminLogList(
                        chatId = chatId,
                        periodFrom = f.periodFrom,
                        periodTo = f.periodTo,
                        actorUserId = f.actorUserId,
                        targetUserId = f.targetUserId,
                        category = f.category,
                        textSearch = f.textSearch,
                        limit = 100
                    )
                }
                // The list and cursor are published before the counts request. If that request
                // fails, the list is already updated, the counts keep their old values, and the
                // error is set.
                _entries.value = resp.entries
                _nextCursor.value = resp.nextCursor
                // No category is passed here, so the counts cover every category under the
                // remaining filters.
                val countsResp = withContext(Dispatchers.IO) {
                    ApiEndpoints.chatAdminLogCategoryCounts(
                        chatId = chatId,
                        periodFrom = f.periodFrom,
                        periodTo = f.periodTo,
                        actorUserId = f.actorUserId,
                        targetUserId = f.targetUserId,
                        textSearch = f.textSearch
                    )
                }
                _counts.value = countsResp
                _error.value = null
            } catch (e: CancellationException) {
                // Rethrown so a cancelled refresh writes no error. It also skips the loading reset
                // below, which the replacing refresh handles itself.
                throw e
            } catch (e: Exception) {
                // A null exception message falls back to a fixed code before it is turned into
                // display text.
                _error.value = humanizeAdminError(e.message ?: "LOG_LOAD_FAILED")
            }
            _loading.value = false
        }
    }

    /** Догрузить следующую страницу (cursor-пагинация), в конец текущего списка. */
    fun loadMore() {
        // A null cursor, either before the first load or after the last page, returns without
        // making a request.
        val cursor = _nextCursor.value ?: return
        if (loadMoreJob?.isActive == true || refreshJob?.isActive == true) return
        val f = _filter.value
        loadMoreJob = viewModelScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    ApiEndpoints.chatAdminLogList(
                        chatId = chatId,
                        periodFrom = f.periodFrom,
                        periodTo = f.periodTo,
                        actorUserId = f.actorUserId,
                        targetUserId = f.targetUserId,
                        category = f.category,
                        textSearch = f.textSearch,
                        limit = 100,
                        beforeId = cursor
                    )
                }
                // Appends to the list as it is now, with no deduplication against entries already
                // shown.
                _entries.value = _entries.value + resp.entries
                _nextCursor.value = resp.nextCursor
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // On failure the list and cursor stay unchanged, so the next loadMore retries the
                // same cursor.
                _error.value = humanizeAdminError(e.message ?: "LOG_LOADMORE_FAILED")
            }
        }
    }

    /**
     * Откатить одну запись журнала. Передаёт в [onResult] null при успехе,
     * иначе текст ошибки — для снек-бара в экране.
     */
    fun revert(entryId: String, onResult: (code: String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { ApiEndpoints.chatAdminLogRevert(entryId) }
                // refresh only launches its job and returns, so onResult(null) runs before the
                // reloaded list arrives.
                refresh()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeAdminError(e.message ?: "REVERT_FAILED"))
            }
        }
    }
}
