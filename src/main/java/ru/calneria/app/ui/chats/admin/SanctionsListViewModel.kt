/*
 * Holds the ban or mute list of one chat for a moderation screen and lets a moderator lift a
 * sanction. The list is exposed through read-only state flows alongside loading and error flags.
 * It is loaded once on creation and reloaded whenever the shared admin event bus reports a
 * matching change for this chat. Unban and unmute call the API and then trigger the same reload.
 */
package ru.calneria.app.ui.chats.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import ru.calneria.app.data.AdminChatEvent
import ru.calneria.app.data.ChatAdminEventBus
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BanEntry
import ru.calneria.app.data.api.MuteEntry

/**
 * Список банов / мутов чата с возможностью снять санкцию.
 * Подписан на [ChatAdminEventBus] для авто-перезагрузки при
 * соответствующих событиях модерации в этом чате.
 */
class SanctionsListViewModel(
    private val chatId: String,
    private val kind: Kind
) : ViewModel() {

    /**
     * Picks which single list this instance fills and which bus events it reacts to; the other
     * list stays empty.
     */
    enum class Kind { Bans, Mutes }

    private val _bans = MutableStateFlow<List<BanEntry>>(emptyList())
    val bans: StateFlow<List<BanEntry>> = _bans.asStateFlow()

    private val _mutes = MutableStateFlow<List<MuteEntry>>(emptyList())
    val mutes: StateFlow<List<MuteEntry>> = _mutes.asStateFlow()

    /**
     * Starts as true because init begins a load right away, so the screen shows progress before
     * the first result arrives.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        refresh()
        // Auto-refresh при событиях из ChatAdminEventBus для нашего чата
        viewModelScope.launch {
            // For example, in a Mutes instance a UserMuted event for this chatId passes the
            // filter, while UserBanned or any event from another chat is dropped.
            ChatAdminEventBus.events
                .filter { event ->
                    event.chatId == chatId && (
                        (kind == Kind.Bans && (event is AdminChatEvent.UserBanned || event is AdminChatEvent.UserUnbanned)) ||
                            (kind == Kind.Mutes && (event is AdminChatEvent.UserMuted || event is AdminChatEvent.UserUnmuted))
                        )
                }
                .collect { refresh() }
        }
    }

    /**
     * On failure the previous list is kept and only the error is set; the error clears only after
     * a successful load, and loading is reset in both cases.
     */
    fun refresh() {
        viewModelScope.launch {
            _loading.value = true
            try {
                when (kind) {
                    Kind.Bans -> _bans.value = withContext(Dispatchers.IO) {
                        ApiEndpoints.listChatBansDetailed(chatId)
                    }
                    Kind.Mutes -> _mutes.value = withContext(Dispatchers.IO) {
                        ApiEndpoints.listChatMutesDetailed(chatId)
                    }
                }
                _error.value = null
            } catch (e: Exception) {
                // A fixed code stands in when the exception carries no message.
                _error.value = humanizeAdminError(e.message ?: "LIST_FAILED")
            }
            _loading.value = false
        }
    }

    /**
     * refresh starts its own coroutine, so onResult(null) fires before the list reloads and never
     * sees a reload failure, which shows up in error instead.
     */
    fun unban(userId: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { ApiEndpoints.unbanUserInChat(chatId, userId) }
                refresh()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeAdminError(e.message ?: "UNBAN_FAILED"))
            }
        }
    }

    /**
     * Works like unban, but for the mute list.
     */
    fun unmute(userId: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { ApiEndpoints.unmuteUserInChat(chatId, userId) }
                refresh()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeAdminError(e.message ?: "UNMUTE_FAILED"))
            }
        }
    }
}
