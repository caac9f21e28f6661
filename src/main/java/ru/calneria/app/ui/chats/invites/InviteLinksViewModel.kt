/*
 * Turns server failure messages into Russian user-facing text and keeps one chat's invite-link
 * list for a screen. The view model fills links through load() at start. After that it refreshes
 * the list quietly when the invite event bus reports this chat, and after its own create or revoke
 * succeeds. Network calls run on the IO dispatcher inside viewModelScope, while state updates and
 * callbacks return on that scope's main dispatcher. Failures become text either in error or in a
 * callback's string argument.
 */
package ru.calneria.app.ui.chats.invites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calneria.app.data.InviteEventBus
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.InviteLinkDto
import ru.calneria.app.data.api.InviteUseEntry

/**
 * Маппинг кодов ошибок сервера (`INVITE_*`, `VANITY_*`, `PERMISSION_DENIED`,
 * `NOT_PARTICIPANT`) в текст для пользователя.
 */
fun humanizeInviteError(code: String?): String {
    val upper = code.orEmpty().trim()
    // Substring checks run in order and the first hit wins, so "HTTP 403 PERMISSION_DENIED" maps
    // to "Недостаточно прав". Matching is case-sensitive. Null or blank input gives the
    // unknown-error text, and any other text is echoed after "Ошибка:".
    return when {
        upper.contains("VANITY_TAKEN") -> "Это vanity-имя уже занято"
        upper.contains("VANITY_INVALID") -> "Недопустимое vanity-имя"
        upper.contains("VANITY_NOT_ALLOWED") -> "Vanity недоступны для этого чата"
        upper.contains("PERMISSION_DENIED") -> "Недостаточно прав"
        upper.contains("INVITE_INVALID") -> "Ссылка не найдена"
        upper.contains("INVITE_REVOKED") -> "Ссылка уже отозвана"
        upper.contains("INVITE_EXPIRED") -> "Срок действия ссылки истёк"
        upper.contains("INVITE_EXHAUSTED") -> "Лимит использований исчерпан"
        upper.contains("NOT_PARTICIPANT") -> "Вы не участник чата"
        upper.isEmpty() -> "Неизвестная ошибка"
        else -> "Ошибка: $upper"
    }
}

/**
 * Per-chat VM for the invite-link manager. Loads the link list on entry,
 * exposes create / revoke actions, and refreshes the list whenever the
 * invite event bus reports a change for this chat.
 */
class InviteLinksViewModel(private val chatId: String) : ViewModel() {

    /**
     * Holds the last list fetched successfully; a failed fetch leaves it unchanged.
     */
    private val _links = MutableStateFlow<List<InviteLinkDto>>(emptyList())
    val links: StateFlow<List<InviteLinkDto>> = _links.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        // load() launches its own coroutine, so the bus collector below starts without waiting for
        // the first fetch.
        load()
        // Reload the list whenever the event bus reports a change for this chat.
        viewModelScope.launch {
            InviteEventBus.events
                .filter { it.chatId == chatId }
                .collect { reload() }
        }
    }

    fun load() {
        viewModelScope.launch {
            _loading.value = true
            try {
                val list = withContext(Dispatchers.IO) { ApiEndpoints.inviteLinkList(chatId) }
                _links.value = list
                _error.value = null
            } catch (e: Exception) {
                // Only load() reports failures through error, and a later successful load clears
                // it again.
                _error.value = humanizeInviteError(e.message)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Silent refresh: it never touches loading or error, and a failure keeps the current list.
     */
    private suspend fun reload() {
        try {
            val list = withContext(Dispatchers.IO) { ApiEndpoints.inviteLinkList(chatId) }
            _links.value = list
        } catch (_: Exception) {}
    }

    fun create(
        vanityName: String?,
        maxUses: Int?,
        expiresAt: String?,
        requiresApproval: Boolean,
        onResult: (InviteLinkDto?, String?) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val dto = withContext(Dispatchers.IO) {
                    ApiEndpoints.inviteLinkCreate(
                        chatId = chatId,
                        vanityName = vanityName,
                        maxUses = maxUses,
                        expiresAt = expiresAt,
                        requiresApproval = requiresApproval,
                    )
                }
                // reload() suspends here, so the list already includes the new link when onResult
                // fires. A bus event for this chat may fetch it once more.
                reload()
                onResult(dto, null)
            } catch (e: Exception) {
                // A failed create leaves links unchanged and reports only through the callback,
                // not through error.
                onResult(null, humanizeInviteError(e.message))
            }
        }
    }

    fun revoke(linkId: String, onResult: (String?) -> Unit) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { ApiEndpoints.inviteLinkRevoke(linkId) }
                reload()
                onResult(null)
            } catch (e: Exception) {
                onResult(humanizeInviteError(e.message))
            }
        }
    }

    /**
     * Fetched on demand and not cached. A failure returns an empty list, which callers cannot tell
     * apart from a link with no uses.
     */
    suspend fun loadUses(linkId: String): List<InviteUseEntry> {
        return try {
            withContext(Dispatchers.IO) { ApiEndpoints.inviteLinkUses(linkId) }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
