package ru.calneria.app.ui.chats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ChatItem
import ru.calneria.app.transport.TransportManager

class ChatListViewModel : ViewModel() {

    private val _chats = MutableStateFlow<List<ChatItem>>(emptyList())
    val chats: StateFlow<List<ChatItem>> = _chats.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var pollingJob: Job? = null

    companion object {
        /**
         * Shared by every instance. With no subscriber, emit returns at once and the event is
         * lost. A slow subscriber gets up to 8 pending events before emit suspends.
         */
        private val _membershipEvents = MutableSharedFlow<ChatMembershipEvent>(extraBufferCapacity = 8)
        val membershipEvents: SharedFlow<ChatMembershipEvent> = _membershipEvents.asSharedFlow()
        val refreshSignal: MutableStateFlow<Int> = MutableStateFlow(0)

        /**
         * Incrementing rather than setting a flag gives each trigger a distinct value, which
         * StateFlow would otherwise conflate away.
         */
        fun triggerRefresh() { refreshSignal.value++ }
        suspend fun emitMembershipEvent(ev: ChatMembershipEvent) = _membershipEvents.emit(ev)
    }

    init {
        loadChats()
    }

    /**
     * Booleans sort true-first under descending order. sentAt is compared as a string, so the
     * order is chronological only if all values share one sortable format. A missing last message
     * sorts as "", after all others. The sort is stable, so ties keep server order.
     */
    private fun sortChats(chats: List<ChatItem>): List<ChatItem> {
        // Pinned chats first, then by last message time (newest first)
        return chats.sortedWith(
            compareByDescending<ChatItem> { it.isPinned }
                .thenByDescending { it.lastMessage?.sentAt ?: "" }
        )
    }

    /**
     * Uses isLoading while refresh uses isRefreshing. Overlapping calls both run, and the last
     * response written wins.
     */
    fun loadChats() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val rawChats = ApiEndpoints.getChats()
                _chats.value = sortChats(rawChats)
            } catch (e: Exception) {
                _error.value = e.message ?: "Ошибка загрузки чатов"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            _error.value = null
            try {
                val rawChats = ApiEndpoints.getChats()
                _chats.value = sortChats(rawChats)
            } catch (e: Exception) {
                _error.value = e.message ?: "Ошибка загрузки чатов"
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    /**
     * Local only; the next reload restores the chat if the server still lists it.
     */
    fun removeChat(chatId: String) {
        _chats.value = _chats.value.filter { it.id != chatId }
    }

    /**
     * Local only; a later reload overwrites this with the server's count.
     */
    fun markChatRead(chatId: String) {
        // Reset the unread counter locally
        _chats.value = _chats.value.map { chat ->
            if (chat.id == chatId) chat.copy(unreadCount = 0)
            else chat
        }
    }

    fun pinChat(chatId: String) {
        viewModelScope.launch {
            try {
                ApiEndpoints.pinChat(chatId)
                // Reload chats to get updated order
                val rawChats = ApiEndpoints.getChats()
                _chats.value = sortChats(rawChats)
            } catch (e: Exception) {
                _error.value = e.message ?: "Ошибка закрепления"
            }
        }
    }

    fun unpinChat(chatId: String) {
        viewModelScope.launch {
            try {
                ApiEndpoints.unpinChat(chatId)
                // Reload chats to get updated order
                val rawChats = ApiEndpoints.getChats()
                _chats.value = sortChats(rawChats)
            } catch (e: Exception) {
                _error.value = e.message ?: "Ошибка открепления"
            }
        }
    }

    /** Start listening to transport events and refresh signals for chat list updates */
    fun startPolling() {
        // Prevents duplicate collectors, and duplicate reloads per event, when this is called
        // repeatedly.
        stopPolling()
        // Listen on all transport events for chat list updates
        pollingJob = viewModelScope.launch {
            launch {
                TransportManager.transport.events.collect { frame ->
                    if (frame.method == "new_message" || frame.method == "message_deleted" || frame.method == "messages_read") {
                        // Re-fetch chats to update last message / unread flags
                        try {
                            // Failures are swallowed because an exception escaping here would end
                            // both collectors. Frames are handled one at a time, so this fetch
                            // delays the next frame.
                            _chats.value = sortChats(ApiEndpoints.getChats())
                        } catch (_: Exception) {}
                    }
                    when (frame.method) {
                        "removed_from_chat" -> {
                            val chatId = frame.payload["chat_id"]
                                ?.jsonPrimitive?.contentOrNull
                            val reason = frame.payload["reason"]
                                ?.jsonPrimitive?.contentOrNull ?: ""
                            if (!chatId.isNullOrBlank()) {
                                // Dropped locally first so the chat disappears even if the reload
                                // below fails.
                                _chats.value = _chats.value.filter { it.id != chatId }
                                try {
                                    _chats.value = sortChats(ApiEndpoints.getChats())
                                } catch (_: Exception) {}
                                // Emitted after the reload attempt, whether or not it succeeded.
                                emitMembershipEvent(ChatMembershipEvent.Removed(chatId, reason))
                            }
                        }
                        "added_to_chat" -> {
                            val chatId = frame.payload["chat_id"]
                                ?.jsonPrimitive?.contentOrNull
                            if (!chatId.isNullOrBlank()) {
                                try {
                                    _chats.value = sortChats(ApiEndpoints.getChats())
                                } catch (_: Exception) {}
                                emitMembershipEvent(ChatMembershipEvent.Added(chatId))
                            }
                        }
                        "chat_deleted" -> {
                            val chatId = frame.payload["chat_id"]
                                ?.jsonPrimitive?.contentOrNull
                            if (!chatId.isNullOrBlank()) {
                                _chats.value = _chats.value.filter { it.id != chatId }
                                try {
                                    _chats.value = sortChats(ApiEndpoints.getChats())
                                } catch (_: Exception) {}
                                emitMembershipEvent(ChatMembershipEvent.Removed(chatId, "chat_deleted"))
                            }
                        }
                    }
                }
            }
            // Each collect never completes on its own, so each needs its own child coroutine;
            // cancelling pollingJob stops both.
            launch {
                refreshSignal.collect {
                    // A StateFlow replays its current value when collected, so this skips the
                    // initial 0. After any trigger, restarting polling causes one immediate
                    // reload.
                    if (it > 0) {
                        try {
                            _chats.value = sortChats(ApiEndpoints.getChats())
                        } catch (_: Exception) {}
                    }
                }
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /** Create a new direct chat with a user and return its ID */
    suspend fun createDirectChat(userId: String): String {
        // A failure here propagates to the caller. A failed reload below is ignored, so the new id
        // is still returned.
        val chat = ApiEndpoints.createChat("direct", userId)
        try {
            val rawChats = ApiEndpoints.getChats()
            _chats.value = sortChats(rawChats)
        } catch (_: Exception) {}
        return chat.id
    }

    /** Create a new group/channel and return its ID */
    suspend fun createGroupChat(chatType: String, name: String): String {
        val chatId = ApiEndpoints.createGroupChat(chatType, name)
        try {
            val rawChats = ApiEndpoints.getChats()
            _chats.value = sortChats(rawChats)
        } catch (_: Exception) {}
        return chatId
    }

    /** Leave a group/channel */
    suspend fun leaveGroupChat(chatId: String) {
        // The list is reloaded only after the leave succeeds; a failure here skips the reload and
        // reaches the caller.
        ApiEndpoints.leaveGroupChat(chatId)
        try {
            val rawChats = ApiEndpoints.getChats()
            _chats.value = sortChats(rawChats)
        } catch (_: Exception) {}
    }

    /** Delete a group/channel */
    suspend fun deleteGroupChat(chatId: String, password: String) {
        ApiEndpoints.deleteGroupChat(chatId, password)
        try {
            val rawChats = ApiEndpoints.getChats()
            _chats.value = sortChats(rawChats)
        } catch (_: Exception) {}
    }

    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }
}
