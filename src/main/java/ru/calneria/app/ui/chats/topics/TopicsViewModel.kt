/*
 * Holds the topic state of one bound chat as StateFlows: the topic list, the user's hidden topics,
 * the user's permission set, the selected topic and the last error message. bindChat resets this
 * state and calls loadAll, which fills the flows from the API one request after another. On the
 * first bind it also starts two long-lived collectors, one on TopicEventBus and one on transport
 * events, and passes this view model to each. Each action method calls one ApiEndpoints method in
 * viewModelScope, then refetches either the topic list or the hidden list, and writes any failure
 * text to lastError.
 */
package ru.calneria.app.ui.chats.topics

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.PermissionsCache
import ru.calneria.app.data.TopicEventBus
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.HiddenTopicEntry
import ru.calneria.app.data.api.TopicModel
import ru.calneria.app.transport.TransportManager

/**
 * Топики чата: in-memory StateFlow, данные берутся только из API, без локального кэша.
 *
 * Подписка на `TopicEventBus` — обновляем локальный список топиков при любом
 * изменении (создание/редактирование/закрытие/архив/удаление/(un)pin/reorder).
 */
class TopicsViewModel : ViewModel() {

    /**
     * The currently bound chat. bindChat compares against it to skip a repeat bind, and the reload
     * helpers compare against it to drop responses for a chat that is no longer bound.
     */
    internal val _chatId = MutableStateFlow<String?>(null)

    internal val _currentTopicId = MutableStateFlow<String?>(null)
    /** null = «Все»; иначе id текущего выбранного топика. */
    val currentTopicId: StateFlow<String?> = _currentTopicId.asStateFlow()

    /**
     * loadAll and reloadTopicsOnly replace this list as a whole, while createTopic appends to it.
     */
    internal val _topics = MutableStateFlow<List<TopicModel>>(emptyList())
    val topics: StateFlow<List<TopicModel>> = _topics.asStateFlow()

    internal val _hiddenTopics = MutableStateFlow<List<HiddenTopicEntry>>(emptyList())
    /** Свои скрытые топики (unhide-карусель). */
    val hiddenTopics: StateFlow<List<HiddenTopicEntry>> = _hiddenTopics.asStateFlow()

    /**
     * Only bindChat (which clears it) and loadAll write this set. It stays empty when no user id
     * is saved.
     */
    private val _myPermissions = MutableStateFlow<Set<String>>(emptySet())
    val myPermissions: StateFlow<Set<String>> = _myPermissions.asStateFlow()

    /**
     * loadAll, fetchTopics and the action methods set this to the exception message, and
     * clearError resets it. The reload helpers never write it.
     */
    internal val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * Makes the two collectors start once per view model, however many chats are bound later.
     */
    private var subscribed = false

    /** Подключиться к чату и подгрузить топики + свои скрытые + разрешения. */
    fun bindChat(chatId: String) {
        // Binding the same chat again does nothing, so no reload happens. To refresh the same
        // chat, call loadAll directly.
        if (_chatId.value == chatId) return
        _chatId.value = chatId
        // Selection returns to null («Все») for the new chat.
        _currentTopicId.value = null
        // _myPermissions is cleared here, so a new chat shows no permissions until its own
        // permissions load.
        _myPermissions.value = emptySet()
        // The lists are emptied before loading so the previous chat's topics are not shown while
        // the requests run.
        _topics.value = emptyList()
        _hiddenTopics.value = emptyList()
        loadAll(chatId)
        if (!subscribed) {
            subscribed = true
            startEventSubscription()
            startNewMessageWatcher()
        }
    }

    fun selectTopic(topicId: String?) {
        _currentTopicId.value = topicId
    }

    fun clearError() { _lastError.value = null }

    /**
     * Holds the latest loadAll coroutine. A new call cancels the earlier one, which then stops at
     * its next cancellable suspension instead of writing its results.
     */
    private var loadJob: Job? = null

    fun loadAll(chatId: String) {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // The three loads run in sequence. Each has its own try, so a failed topic list still
            // lets hidden topics and permissions load.
            try {
                _topics.value = ApiEndpoints.chatTopicsList(chatId)
            } catch (e: Exception) {
                // Cancellation is rethrown so that a cancelled load ends here instead of recording
                // an error and going on to the next step.
                if (e is CancellationException) throw e
                _lastError.value = e.message
            }
            // Ошибки загрузки скрытых топиков и разрешений не показываются пользователю.
            try {
                _hiddenTopics.value = ApiEndpoints.chatUserHiddenTopicsList(chatId)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
            try {
                // Permissions need the saved user id. If it is null or blank, the set stays as
                // bindChat cleared it.
                val me = TransportManager.savedUserId
                if (!me.isNullOrBlank()) {
                    _myPermissions.value = PermissionsCache.listPermissions(chatId, me)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
            }
        }
    }

    /** Перечитать список топиков (с фильтрами include_archived/include_deleted). */
    suspend fun fetchTopics(chatId: String, includeArchived: Boolean, includeDeleted: Boolean): List<TopicModel> {
        // The result goes to the caller and _topics is left unchanged. On failure the caller gets
        // an empty list, so only lastError tells a failure apart from a chat with no topics.
        return try {
            ApiEndpoints.chatTopicsList(
                chatId,
                includeArchived = includeArchived,
                includeDeleted = includeDeleted,
            )
        } catch (e: Exception) {
            _lastError.value = e.message
            emptyList()
        }
    }

    /**
     * On success the created topic is appended locally and onDone is called; on failure onDone is
     * not called. For example, with [a, b], creating c gives [a, b, c] without a refetch.
     */
    fun createTopic(
        chatId: String,
        name: String,
        description: String?,
        emoji: String?,
        color: String?,
        isBroadcast: Boolean,
        onDone: (TopicModel) -> Unit = {},
    ) {
        viewModelScope.launch {
            try {
                val created = ApiEndpoints.chatTopicCreate(
                    chatId, name, description, emoji, color, isBroadcast,
                )
                _topics.value = _topics.value + created.topic
                onDone(created.topic)
            } catch (e: Exception) {
                _lastError.value = e.message
            }
        }
    }

    /**
     * Null fields are passed to chatTopicUpdate as they are. The follow-up reload runs in its own
     * coroutine, so its failures never reach lastError.
     */
    fun updateTopic(chatId: String, topicId: String, name: String?, description: String?, emoji: String?, color: String?) {
        viewModelScope.launch {
            try {
                ApiEndpoints.chatTopicUpdate(chatId, topicId, name, description, emoji, color)
                reloadTopicsOnly(chatId)
            } catch (e: Exception) { _lastError.value = e.message }
        }
    }

    /**
     * This and the following actions share one pattern: the API call, then reloadTopicsOnly. If
     * the call fails, lastError is set and the reload is skipped.
     */
    fun closeTopic(chatId: String, topicId: String) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicClose(chatId, topicId); reloadTopicsOnly(chatId) }
            catch (e: Exception) { _lastError.value = e.message }
        }
    }

    fun reopenTopic(chatId: String, topicId: String) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicReopen(chatId, topicId); reloadTopicsOnly(chatId) }
            catch (e: Exception) { _lastError.value = e.message }
        }
    }

    fun archiveTopic(chatId: String, topicId: String) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicArchive(chatId, topicId); reloadTopicsOnly(chatId) }
            catch (e: Exception) { _lastError.value = e.message }
        }
    }

    fun unarchiveTopic(chatId: String, topicId: String) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicUnarchive(chatId, topicId); reloadTopicsOnly(chatId) }
            catch (e: Exception) { _lastError.value = e.message }
        }
    }

    fun deleteTopic(chatId: String, topicId: String) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicDelete(chatId, topicId); reloadTopicsOnly(chatId) }
            catch (e: Exception) { _lastError.value = e.message }
        }
    }

    /**
     * A null pinOrder is passed to the API unchanged.
     */
    fun pinTopic(chatId: String, topicId: String, pinOrder: Int? = null) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicPin(chatId, topicId, pinOrder); reloadTopicsOnly(chatId) }
            catch (e: Exception) { _lastError.value = e.message }
        }
    }

    fun unpinTopic(chatId: String, topicId: String) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicUnpin(chatId, topicId); reloadTopicsOnly(chatId) }
            catch (e: Exception) { _lastError.value = e.message }
        }
    }

    /**
     * orderedIds is sent in the order given. Afterwards the list is refetched rather than
     * reordered locally.
     */
    fun reorderPinned(chatId: String, orderedIds: List<String>) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicReorderPinned(chatId, orderedIds); reloadTopicsOnly(chatId) }
            catch (e: Exception) { _lastError.value = e.message }
        }
    }

    /**
     * Only the topic list is refetched after this call, not the hidden list.
     */
    fun setUnhidable(chatId: String, topicId: String, unhidable: Boolean) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicSetUnhidable(chatId, topicId, unhidable); reloadTopicsOnly(chatId) }
            catch (e: Exception) { _lastError.value = e.message }
        }
    }

    /**
     * Only the hidden list is refetched after this call. The topic list stays as it was.
     */
    fun hideTopic(chatId: String, topicId: String) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicHide(chatId, topicId); reloadHiddenOnly(chatId) }
            catch (e: Exception) { _lastError.value = e.message }
        }
    }

    fun unhideTopic(chatId: String, topicId: String) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicUnhide(chatId, topicId); reloadHiddenOnly(chatId) }
            catch (e: Exception) { _lastError.value = e.message }
        }
    }

    /**
     * The collector runs until viewModelScope is cancelled. bindChat starts it once.
     */
    private fun startEventSubscription() {
        viewModelScope.launch {
            TopicEventBus.events.collect(TopicEventCollector(this@TopicsViewModel))
        }
    }

    /**
     * This starts its own coroutine, so callers return before the list is updated. On failure, or
     * when another chat was bound meanwhile, the previous list stays.
     */
    internal fun reloadTopicsOnly(chatId: String) {
        viewModelScope.launch {
            try { ApiEndpoints.chatTopicsList(chatId).let { if (_chatId.value == chatId) _topics.value = it } } catch (_: Exception) {}
        }
    }

    /**
     * Does the same as reloadTopicsOnly for the hidden list: failures are swallowed, and a
     * response for a chat that is no longer bound is dropped.
     */
    internal fun reloadHiddenOnly(chatId: String) {
        viewModelScope.launch {
            try { ApiEndpoints.chatUserHiddenTopicsList(chatId).let { if (_chatId.value == chatId) _hiddenTopics.value = it } } catch (_: Exception) {}
        }
    }

    // Отложенная перезагрузка топиков при new_message для активного чата.
    internal var newMessageReloadJob: Job? = null

    /**
     * Started once from bindChat, like startEventSubscription, and kept until viewModelScope is
     * cancelled.
     */
    private fun startNewMessageWatcher() {
        viewModelScope.launch {
            // The current chat is read when each event arrives, so the one watcher follows later
            // bindChat calls and ignores events for other chats; a burst of new_message events
            // gives one reload.
            TransportManager.transport.events.collect(TopicMessageWatcher(this@TopicsViewModel))
        }
    }
}
