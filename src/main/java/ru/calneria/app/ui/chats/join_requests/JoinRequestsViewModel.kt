/*
 * Maps join-request server failures to Russian text and holds the moderation state for one chat's
 * join-request tabs. reload() fetches the list for every JoinRequestStatusFilter into byStatus. It
 * runs at start, on each JoinRequestEventBus event for this chat, and after every successful
 * action. filter picks the visible tab, and selected holds ids for the bulk approve and reject
 * calls. setFilter and toggleBulk both empty selected, so a selection does not carry across a tab
 * or mode change. Single-item actions report through a nullable error-string callback, and bulk
 * actions report ok and failed counts.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import ru.calneria.app.data.JoinRequestEventBus
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.JoinRequestDto

/**
 * Маппинг кодов ошибок сервера (`...REQUEST_*`, `COOLDOWN_*`,
 * `MESSAGE_TOO_LONG`, `PERMISSION_DENIED`, `CHAT_NOT_FOUND`,
 * `PRIVACY_MODE_INVALID`) в текст для пользователя.
 */
fun humanizeJoinError(code: String?): String {
    val upper = code.orEmpty().trim()
    // Uses the same first-match, case-sensitive substring scheme as humanizeInviteError: a message
    // containing "ALREADY_PENDING" gives the pending text, and null or blank input gives the
    // unknown-error text.
    return when {
        upper.contains("COOLDOWN_ACTIVE") -> "Вы недавно подавали заявку. Подождите."
        upper.contains("ALREADY_MEMBER") -> "Вы уже участник этого чата"
        upper.contains("ALREADY_PENDING") -> "Заявка уже подана и ожидает рассмотрения"
        upper.contains("REQUEST_NOT_PENDING") -> "Заявка уже обработана"
        upper.contains("REQUEST_NOT_FOUND") -> "Заявка не найдена"
        upper.contains("MESSAGE_TOO_LONG") -> "Сообщение слишком длинное (макс. 200 символов)"
        upper.contains("PERMISSION_DENIED") -> "Недостаточно прав"
        upper.contains("CHAT_NOT_FOUND") -> "Чат не найден"
        upper.contains("PRIVACY_MODE_INVALID") -> "В этот чат заявки не принимаются"
        upper.isEmpty() -> "Неизвестная ошибка"
        else -> "Ошибка: $upper"
    }
}

/**
 * ViewModel для [JoinRequestsScreen].
 *
 * - state per-вкладка (`byStatus`), по одному запросу на каждый
 *   [JoinRequestStatusFilter];
 * - bulk-режим (`bulkMode`), выбранные id хранятся в VM;
 * - подписываемся на [JoinRequestEventBus.events] и при событии по этому чату
 *   вызываем [reload].
 *
 * Контракт ApiEndpoints:
 * - `joinRequestList(chatId, status)`
 * - `joinRequestApprove(id)` / `joinRequestReject(id)`
 * - `joinRequestSendRestoreLink(id)`
 * - `joinRequestApproveBulk(ids)` / `joinRequestRejectBulk(ids)` →
 *   `(okIds, failedIds)`.
 */
class JoinRequestsViewModel(val chatId: String) : ViewModel() {

    /**
     * Keyed by tab and empty until the first reload finishes. After that, every status has an
     * entry, which is an empty list for a tab whose fetch failed.
     */
    private val _byStatus =
        MutableStateFlow<Map<JoinRequestStatusFilter, List<JoinRequestDto>>>(emptyMap())
    val byStatus: StateFlow<Map<JoinRequestStatusFilter, List<JoinRequestDto>>> =
        _byStatus.asStateFlow()

    /**
     * Only the visible tab; reload() fetches all tabs regardless of it.
     */
    private val _filter = MutableStateFlow(JoinRequestStatusFilter.Pending)
    val filter: StateFlow<JoinRequestStatusFilter> = _filter.asStateFlow()

    private val _bulkMode = MutableStateFlow(false)
    val bulkMode: StateFlow<Boolean> = _bulkMode.asStateFlow()

    /**
     * Ids chosen in bulk mode. This flow is only ever replaced with a new set, never mutated in
     * place.
     */
    private val _selected = MutableStateFlow<Set<String>>(emptySet())
    val selected: StateFlow<Set<String>> = _selected.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        // reload() returns at once, so the bus collector below is set up without waiting for the
        // initial fetch.
        reload()
        // Перезапрашиваем все вкладки на каждое событие по этому чату;
        // события других чатов отфильтровываем.
        viewModelScope.launch {
            JoinRequestEventBus.events
                .filter { it.chatId == chatId }
                .collect { reload() }
        }
    }

    fun setFilter(f: JoinRequestStatusFilter) {
        // bulkMode stays as it is; only the selection resets.
        _filter.value = f
        // При переключении таба сбрасываем выбор bulk.
        _selected.value = emptySet()
    }

    fun toggleBulk() {
        // Both entering and leaving bulk mode start from an empty selection.
        _bulkMode.value = !_bulkMode.value
        _selected.value = emptySet()
    }

    fun toggleSelected(id: String) {
        // Works on a copy and assigns it back, so StateFlow sees a new value. For example, {a, b}
        // toggled with a becomes {b}, and toggled with c becomes {a, b, c}.
        val current = _selected.value.toMutableSet()
        if (current.contains(id)) current.remove(id) else current.add(id)
        _selected.value = current
    }

    fun clearSelection() {
        _selected.value = emptySet()
    }

    /** Перезагружаем все вкладки по очереди; ошибка одной вкладки даёт пустой список и текст ошибки. */
    fun reload() {
        viewModelScope.launch {
            _loading.value = true
            try {
                // Tabs load one after another, not in parallel. A failed tab becomes an empty
                // list, so the map always has a key for every status, and its failure is shown.
                val statuses = JoinRequestStatusFilter.values()
                // Keeps only the latest failure, so when several tabs fail the one last in
                // declaration order is shown.
                var failure: Throwable? = null
                val results = statuses.map { f ->
                    f to runCatching {
                        withContext(Dispatchers.IO) {
                            ApiEndpoints.joinRequestList(chatId, f.serverKey)
                        }
                    }.getOrElse { failure = it; emptyList() }
                }
                _byStatus.value = results.toMap()
                // If every fetch succeeds, this clears an earlier error; otherwise it shows the
                // last failure's text.
                _error.value = failure?.let { humanizeJoinError(it.message) }
            } catch (e: Exception) {
                _error.value = humanizeJoinError(e.message)
            } finally {
                _loading.value = false
            }
        }
    }

    /** Размер pending'а в текущем state. */
    fun pendingCount(): Int = byStatus.value[JoinRequestStatusFilter.Pending]?.size ?: 0

    fun approve(requestId: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiEndpoints.joinRequestApprove(requestId)
                }
                // reload() only launches a coroutine, so onResult(null) runs before the refreshed
                // lists arrive.
                reload()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeJoinError(e.message))
            }
        }
    }

    fun reject(requestId: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiEndpoints.joinRequestReject(requestId)
                }
                reload()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeJoinError(e.message))
            }
        }
    }

    /**
     * Массово одобряем все выбранные. Сервер возвращает ok / failed списки.
     * onResult получает (okCount, failedCount, error).
     */
    fun approveBulk(onResult: (ok: Int, failed: Int, error: String?) -> Unit) {
        // The snapshot is taken before launching, so selection changes during the request do not
        // alter the ids sent.
        val ids = _selected.value.toList()
        // With nothing selected, the callback fires at once with (0, 0, null) and no request is
        // made.
        if (ids.isEmpty()) { onResult(0, 0, null); return }
        viewModelScope.launch {
            try {
                // Only the sizes of the returned ok and failed collections reach the caller. For
                // example, 5 selected with 1 refused gives (4, 1, null).
                val (ok, failed) = withContext(Dispatchers.IO) {
                    ApiEndpoints.joinRequestApproveBulk(ids)
                }
                // The selection clears only on success; after an exception it stays as it was.
                clearSelection()
                reload()
                onResult(ok.size, failed.size, null)
            } catch (e: Exception) {
                // A thrown call counts every selected id as failed, so 3 selected gives (0, 3,
                // message).
                onResult(0, ids.size, humanizeJoinError(e.message))
            }
        }
    }

    fun rejectBulk(onResult: (ok: Int, failed: Int, error: String?) -> Unit) {
        val ids = _selected.value.toList()
        // Follows the same steps as approveBulk, against the reject endpoint.
        if (ids.isEmpty()) { onResult(0, 0, null); return }
        viewModelScope.launch {
            try {
                val (ok, failed) = withContext(Dispatchers.IO) {
                    ApiEndpoints.joinRequestRejectBulk(ids)
                }
                clearSelection()
                reload()
                onResult(ok.size, failed.size, null)
            } catch (e: Exception) {
                onResult(0, ids.size, humanizeJoinError(e.message))
            }
        }
    }

    /**
     * Like approve and reject, success gives a null message and refreshes every tab, not just the
     * current one.
     */
    fun sendRestoreLink(requestId: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    ApiEndpoints.joinRequestSendRestoreLink(requestId)
                }
                reload()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeJoinError(e.message))
            }
        }
    }
}
