/*
 * Loads the chat's extended info, the current user's permissions and the list of paired chats, and
 * exposes them as StateFlows. It then keeps them current from three event buses. reloadAll
 * finishes before subscribeLive starts, so live updates apply on top of a complete first snapshot.
 * The current tab depends on that data. A Paired tab whose chat is no longer listed falls back to
 * ThisChat, and so does a Bundle tab without bundle access. Failed API or cache calls give null or
 * empty values instead of throwing.
 */
package ru.calneria.app.ui.chats.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.data.ChatAdminEventBus
import ru.calneria.app.data.ChatSettingsEventBus
import ru.calneria.app.data.PairedEvent
import ru.calneria.app.data.PairedEventBus
import ru.calneria.app.data.PermissionsCache
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.PairedDto
import ru.calneria.app.transport.TransportManager

/**
 * Состояние настроек чата [mainChatId].
 *
 * Полностью UI-agnostic: никаких Compose primitives, только StateFlow.
 *
 * Live-update'ы:
 *  - [ChatSettingsEventBus] — патчит [chatInfo] / [pairedInfoByChat] точечно.
 *  - [PairedEventBus] — пересобирает [paired] + таб-фоллбек при удалении.
 *  - [ChatAdminEventBus] — пересобирает [myPerms] + bundle-гате.
 */
class ChatSettingsViewModel(
    val mainChatId: String,
    initialTabKey: String?,
    initialAnchorSection: String?,
) : ViewModel() {

    /**
     * Starts true so the first load is shown as in progress. reloadAll clears it in finally, so it
     * is also cleared if the load is cancelled.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _chatInfo = MutableStateFlow<JsonObject?>(null)
    val chatInfo: StateFlow<JsonObject?> = _chatInfo.asStateFlow()

    /**
     * Holds only the paired chats fetched through ensurePairedInfo. ChatSettingsEventBus patches
     * for other chats are ignored.
     */
    private val _pairedInfoByChat =
        MutableStateFlow<Map<String, JsonObject>>(emptyMap())
    val pairedInfoByChat: StateFlow<Map<String, JsonObject>> =
        _pairedInfoByChat.asStateFlow()

    private val _paired = MutableStateFlow<List<PairedDto>>(emptyList())
    val paired: StateFlow<List<PairedDto>> = _paired.asStateFlow()

    /**
     * True when the user is the owner or holds any permission in BUNDLE_PERMISSIONS. It is
     * recomputed in reloadAll and on ChatAdminEventBus events.
     */
    private val _hasBundleAccess = MutableStateFlow(false)
    val hasBundleAccess: StateFlow<Boolean> = _hasBundleAccess.asStateFlow()

    private val _myPerms = MutableStateFlow<Set<String>>(emptySet())
    val myPerms: StateFlow<Set<String>> = _myPerms.asStateFlow()

    private val _isOwner = MutableStateFlow(false)
    val isOwner: StateFlow<Boolean> = _isOwner.asStateFlow()

    private val _currentTab = MutableStateFlow(SettingsTab.fromString(initialTabKey))
    val currentTab: StateFlow<SettingsTab> = _currentTab.asStateFlow()

    private val _anchorSection = MutableStateFlow<String?>(initialAnchorSection)
    val anchorSection: StateFlow<String?> = _anchorSection.asStateFlow()

    /**
     * The live subscriptions start only after the first reloadAll has returned.
     */
    init {
        viewModelScope.launch {
            reloadAll()
            subscribeLive()
        }
    }

    private suspend fun reloadAll() {
        _loading.value = true
        try {
            val info = withContext(Dispatchers.IO) {
                runCatching { ApiEndpoints.getChatInfoExtended(mainChatId) }.getOrNull()
            }
            _chatInfo.value = info
            // A missing or blank owner id never counts as ownership, so a null savedUserId cannot
            // match a null owner.
            val ownerId = info?.get("owner_user_id")?.jsonPrimitive?.contentOrNull
            val myUserId = TransportManager.savedUserId
            _isOwner.value = !ownerId.isNullOrBlank() && ownerId == myUserId
            // With no saved user id the cache is not queried at all. A failing cache call also
            // gives an empty set.
            val perms = if (myUserId.isNullOrBlank()) emptySet()
            else withContext(Dispatchers.IO) {
                runCatching { PermissionsCache.listPermissions(mainChatId, myUserId) }
                    .getOrDefault(emptySet())
            }
            _myPerms.value = perms
            _hasBundleAccess.value = _isOwner.value ||
                perms.any { it in BUNDLE_PERMISSIONS }

            // A failed request gives an empty list, which makes any Paired tab fall back below.
            val paired = withContext(Dispatchers.IO) {
                runCatching { ApiEndpoints.pairedList(mainChatId) }.getOrNull().orEmpty()
            }
            _paired.value = paired.sortedBy { it.createdAt }

            // Если активный paired-таб исчез (удалён) — fallback.
            val tab = _currentTab.value
            // The tab is read once for both checks. For example, initial tab Paired("x") with no
            // "x" in the list switches to ThisChat.
            if (tab is SettingsTab.Paired && paired.none { it.pairedChatId == tab.pairedChatId }) {
                _currentTab.value = SettingsTab.ThisChat
            }
            if (tab is SettingsTab.Bundle && !_hasBundleAccess.value) {
                _currentTab.value = SettingsTab.ThisChat
            }
        } finally {
            _loading.value = false
        }
    }

    /** Lazy-load `getChatInfoExtended(pairedChatId)` в [pairedInfoByChat];
     *  уже загруженный чат повторно не запрашивается. */
    suspend fun ensurePairedInfo(pairedChatId: String) {
        // A failed request returns without storing anything, so a later call retries it.
        if (_pairedInfoByChat.value.containsKey(pairedChatId)) return
        val info = withContext(Dispatchers.IO) {
            runCatching { ApiEndpoints.getChatInfoExtended(pairedChatId) }.getOrNull()
        } ?: return
        // Builds a new map rather than mutating the old one, so the StateFlow sees a changed
        // value.
        _pairedInfoByChat.value = _pairedInfoByChat.value + (pairedChatId to info)
    }

    /** Точечный патч из ChatSettingsEventBus. */
    private fun patchInfo(chatId: String, fields: JsonObject) {
        // An empty patch is a no-op.
        if (fields.isEmpty()) return
        if (chatId == mainChatId) {
            // If the main info has not loaded yet, the patch starts from an empty object, so
            // chatInfo then holds only the patched fields.
            val current = _chatInfo.value ?: JsonObject(emptyMap())
            // Incoming keys overwrite existing ones and other keys are kept. For example,
            // {title:A, desc:B} plus {title:C} gives {title:C, desc:B}.
            val merged = current.toMutableMap().apply { putAll(fields) }
            _chatInfo.value = JsonObject(merged)
        } else if (_pairedInfoByChat.value.containsKey(chatId)) {
            // Patches for paired chats that have not been fetched are dropped.
            val current = _pairedInfoByChat.value[chatId] ?: return
            val merged = current.toMutableMap().apply { putAll(fields) }
            _pairedInfoByChat.value =
                _pairedInfoByChat.value + (chatId to JsonObject(merged))
        }
    }

    // ── Tab navigation ────────────────────────────────────────────────

    fun selectTab(tab: SettingsTab) {
        // Changing the tab always drops any pending anchor section.
        _currentTab.value = tab
        _anchorSection.value = null
    }

    fun setAnchor(section: String?) {
        _anchorSection.value = section
    }

    fun consumeAnchor() {
        _anchorSection.value = null
    }

    // ── Live subscriptions ────────────────────────────────────────────

    private fun subscribeLive() {
        viewModelScope.launch {
            // The key set is read on each event, so paired chats fetched later are patched as
            // well.
            ChatSettingsEventBus.events
                .filter { it.chatId == mainChatId || it.chatId in _pairedInfoByChat.value.keys }
                .collect { patchInfo(it.chatId, it.fields) }
        }
        viewModelScope.launch {
            PairedEventBus.events
                .filter {
                    // Attached events count only for this main chat. Frozen, Unfrozen, Deleted and
                    // VisibilityChanged events trigger a refetch whatever chat they concern.
                    when (it) {
                        is PairedEvent.Attached -> it.mainChatId == mainChatId
                        is PairedEvent.Frozen, is PairedEvent.Unfrozen,
                        is PairedEvent.Deleted, is PairedEvent.VisibilityChanged -> true
                    }
                }
                .collect {
                    // The whole list is refetched instead of applying the event's contents. Events
                    // are handled one at a time, in order.
                    val list = withContext(Dispatchers.IO) {
                        runCatching { ApiEndpoints.pairedList(mainChatId) }.getOrNull().orEmpty()
                    }
                    _paired.value = list.sortedBy { it.createdAt }
                    val tab = _currentTab.value
                    // Only the Paired-tab fallback runs here. Bundle access is not rechecked on
                    // paired events.
                    if (tab is SettingsTab.Paired && list.none { it.pairedChatId == tab.pairedChatId }) {
                        _currentTab.value = SettingsTab.ThisChat
                    }
                }
        }
        viewModelScope.launch {
            ChatAdminEventBus.events
                .filter { it.chatId == mainChatId }
                .collect {
                    // Without a saved user id the event is ignored and the permissions stay
                    // unchanged.
                    val myId = TransportManager.savedUserId ?: return@collect
                    val perms = withContext(Dispatchers.IO) {
                        runCatching { PermissionsCache.listPermissions(mainChatId, myId) }
                            .getOrDefault(emptySet())
                    }
                    _myPerms.value = perms
                    // Ownership is taken from the last reloadAll and is not fetched again here.
                    _hasBundleAccess.value = _isOwner.value ||
                        perms.any { it in BUNDLE_PERMISSIONS }
                    // Losing bundle access while on the Bundle tab moves the user back to
                    // ThisChat.
                    if (_currentTab.value is SettingsTab.Bundle && !_hasBundleAccess.value) {
                        _currentTab.value = SettingsTab.ThisChat
                    }
                }
        }
    }
}
