/*
 * Holds the state of one open chat screen as StateFlows: the message list, topic filtering,
 * loading and sending flags, the typing indicator, drafts, reactions, member tags and scheduled
 * messages. The message list runs newest first. loadMessages fills it from the server and puts
 * queued-media placeholders in front of the server messages. Sends, upload progress, reaction
 * toggles and older pages then change it in place through atomic `update` calls, and
 * `_recomposeSignal` is bumped after local changes. onInputChanged drives both the typing
 * indicator (throttled start, idle clear) and the debounced draft save, and sendMessage suppresses
 * typing and deletes the draft. currentChatId is set by loadMessages or startEventListener and
 * must be set before onInputChanged does anything or setChatContext refreshes the typing gate.
 */
package ru.calneria.app.ui.chats

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import ru.calneria.app.CalneriaApp
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.MessageItem
import ru.calneria.app.data.api.MessageReaction
import ru.calneria.app.data.api.PresenceInfo
import ru.calneria.app.data.local.AppDatabase
import ru.calneria.app.data.repository.DraftRepository
import ru.calneria.app.transport.FallbackMode
import ru.calneria.app.transport.Frame
import ru.calneria.app.transport.MediaUploadPipeline
import ru.calneria.app.transport.OutgoingMediaQueue
import ru.calneria.app.transport.TransportManager
import ru.calneria.app.util.DebugLog
import ru.calneria.app.util.formatLastSeen

class ChatViewModel : ViewModel() {

    /**
     * Index 0 is the newest message, because sends prepend and older pages are appended at the
     * end. Local placeholders with ids starting "queued-" or "upload-" live in the same list
     * beside server messages.
     */
    internal val _messages = MutableStateFlow<List<MessageItem>>(emptyList())
    val messages: StateFlow<List<MessageItem>> = _messages.asStateFlow()

    // Topic filter: when set, only messages of this topic are shown (for forums).
    private val _currentTopicId = MutableStateFlow<String?>(null)
    val currentTopicId: StateFlow<String?> = _currentTopicId.asStateFlow()

    fun setTopicFilter(topicId: String?) {
        _currentTopicId.value = topicId
    }

    /**
     * Filtered messages shown in UI. If topicId selected: only messages where topicId matches
     * OR where reply_to is to a message from that topic.
     */
    val filteredMessages: StateFlow<List<MessageItem>> = combine(
        _messages,
        _currentTopicId
    ) { list, topicId ->
        if (topicId == null) return@combine list
        // Only one level of replies is followed. With topic "t1", A(topic t1), B(reply to A) and
        // C(reply to B), A and B are shown, but C is shown only if its own topicId is "t1".
        val topicMessageIds = list.filter { it.topicId == topicId }.map { it.id }.toSet()
        list.filter { it.topicId == topicId || it.replyTo in topicMessageIds }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _hasMoreMessages = MutableStateFlow(true)
    val hasMoreMessages: StateFlow<Boolean> = _hasMoreMessages.asStateFlow()

    private val _isLoadingOlder = MutableStateFlow(false)
    val isLoadingOlder: StateFlow<Boolean> = _isLoadingOlder.asStateFlow()

    // Send errors shown to the UI, including sends blocked by fallback mode.
    internal val _sendError = MutableStateFlow<String?>(null)
    val sendError: StateFlow<String?> = _sendError.asStateFlow()

    // Force UI recompose — incremented whenever the message list is changed locally,
    // so the UI reacts even if the list looks the same.
    internal val _recomposeSignal = MutableStateFlow(0)
    val recomposeSignal: StateFlow<Int> = _recomposeSignal.asStateFlow()

    // Allowed reactions for current chat (fetched from server).
    internal val _allowedReactions = MutableStateFlow<List<AllowedEmoji>>(emptyList())
    val allowedReactions: StateFlow<List<AllowedEmoji>> = _allowedReactions.asStateFlow()

    // Member tags, loaded with the chat.
    internal val _memberTags = MutableStateFlow<Map<String, String>>(emptyMap())
    val memberTags: StateFlow<Map<String, String>> = _memberTags.asStateFlow()

    // Voice recording flag — while true, markAsRead is skipped.
    private val _recordingActive = MutableStateFlow(false)
    /**
     * Only markAsRead reads this flag, so the caller must reset it to false when recording ends or
     * read receipts stay off.
     */
    fun setRecording(active: Boolean) { _recordingActive.value = active }

    // Broadcast mode flag: when true next sendMessage call gets broadcast=true at server.
    // Auto-reset once that send finishes.
    private val _broadcastFlag = MutableStateFlow(false)
    val broadcastFlag: StateFlow<Boolean> = _broadcastFlag.asStateFlow()
    /**
     * Read once at the start of sendMessage, so changing it while a send is running affects only
     * the next send.
     */
    fun setBroadcastFlag(value: Boolean) { _broadcastFlag.value = value }

    // Debounced and batched viewed-markers for broadcast messages.
    private val viewedSent = java.util.Collections.newSetFromMap(
        java.util.concurrent.ConcurrentHashMap<String, Boolean>()
    )
    /**
     * Pending ids grouped by chat id. The sets are concurrent because callers add ids while the
     * flush loop copies and clears the map.
     */
    private val viewQueue = java.util.concurrent.ConcurrentHashMap<String, MutableSet<String>>()
    private var viewFlushJob: Job? = null
    private val VIEW_FLUSH_MS = 1_000L

    /**
     * Blank ids, local "queued-" placeholders and ids already confirmed are dropped. An id that is
     * still pending can be added again without harm, because the per-chat set ignores duplicates.
     */
    fun markBroadcastViewed(chatId: String, messageId: String) {
        if (chatId.isBlank() || messageId.isBlank()) return
        if (messageId.startsWith("queued-")) return
        if (viewedSent.contains(messageId)) return
        viewQueue.getOrPut(chatId) {
            java.util.concurrent.ConcurrentHashMap.newKeySet()
        }.add(messageId)
        scheduleViewFlush()
    }

    private fun scheduleViewFlush() {
        // Only one flush loop runs at a time. The loop keeps going while new ids arrived during
        // the wait, so a burst of calls becomes at most one request per chat per second. It ends
        // after a pass that leaves the queue empty.
        if (viewFlushJob?.isActive == true) return
        viewFlushJob = viewModelScope.launch {
            do {
                kotlinx.coroutines.delay(VIEW_FLUSH_MS)
                flushViewedQueue()
            } while (viewQueue.isNotEmpty())
        }
    }

    private suspend fun flushViewedQueue() {
        // The copy is taken before clearing so that the network calls work on a fixed set. A chat
        // whose request fails is only logged; its ids are not put back, so they are sent again
        // only if markBroadcastViewed is called for them later.
        val snapshot = viewQueue.toMap()
        viewQueue.clear()
        for ((chatId, ids) in snapshot) {
            val list = ids.toList()
            if (list.isEmpty()) continue
            try {
                ApiEndpoints.chatMessagesMarkViewed(chatId, list)
                viewedSent.addAll(list)
            } catch (e: Exception) {
                Log.w(TAG, "markBroadcastViewed flush failed: ${e.message}")
            }
        }
    }

    private var eventJob: Job? = null
    private var uploadJob: Job? = null
    internal var currentChatId: String? = null

    /**
     * Time of the last non-blank input. The idle timer and the post-send resume check compare
     * against it.
     */
    @Volatile private var lastInputAt = 0L
    /**
     * Time the last typing start was sent, with 0 meaning no indicator is active. The 5-second
     * throttle in onInputChanged measures from this value.
     */
    @Volatile private var typingSentAt = 0L
    private val TYPING_SUPPRESS_MS = 5_000L
    /**
     * Until this time, onInputChanged sends no typing start. sendMessage sets it to now plus
     * TYPING_SUPPRESS_MS.
     */
    @Volatile private var typingSuppressedUntil = 0L
    private var typingResumeJob: Job? = null
    /**
     * A null value means not yet known, and it is treated as allowed because the gate only checks
     * `!= false`. The same holds for a chat that is missing from showTypingPerChat.
     */
    @Volatile internal var showTypingGlobal: Boolean? = null
    internal val showTypingPerChat: MutableMap<String, Boolean> = mutableMapOf()
    private var typingSendJob: Job? = null

    /**
     * Non-string or empty tag values are dropped. A response without a "tags" object gives an
     * empty map. On failure the previous map is left in place.
     */
    fun loadMemberTags(chatId: String) {
        viewModelScope.launch {
            try {
                val resp: JsonObject = TransportManager.api.getMemberTags(chatId)
                val tags = (resp["tags"] as? JsonObject)?.mapValues {
                    (it.value as? JsonPrimitive)?.contentOrNull ?: ""
                }?.filterValues { it.isNotEmpty() } ?: emptyMap()
                _memberTags.value = tags
                Log.d(TAG, "loadMemberTags: ${tags.size} tags")
            } catch (e: Exception) {
                Log.w(TAG, "loadMemberTags failed: ${e.message}")
            }
        }
    }

    fun refreshShowTypingGate(chatId: String) {
        viewModelScope.launch {
            try {
                // The per-chat gate prefers showTypingImc and falls back to showTyping. A failed
                // request leaves both gates as they were.
                val s = TransportManager.api.getChat(chatId)
                showTypingGlobal = s.showTypingGlobal
                showTypingPerChat[chatId] = s.showTypingImc ?: s.showTyping
            } catch (_: Exception) {}
        }
    }

    /**
     * Lets a settings change take effect at once, without waiting for refreshShowTypingGate.
     */
    fun setShowTypingPerChatLocal(chatId: String, value: Boolean) {
        showTypingPerChat[chatId] = value
    }

    fun setShowTypingGlobalLocal(value: Boolean) {
        showTypingGlobal = value
    }

    /**
     * Keyed entries carry the time they were last seen. startTypingCleanup drops them after 10
     * seconds, and typingText turns the count into the header text.
     */
    internal val _typingUsers = MutableStateFlow<Map<String, TypingEntry>>(emptyMap())

    internal val _chatType = MutableStateFlow("direct")
    internal val _peerId = MutableStateFlow<String?>(null)
    private val _memberCount = MutableStateFlow(0)
    internal val _peerPresence = MutableStateFlow<PresenceInfo?>(null)

    /**
     * Only the number of entries is used, not the names. For example, two typists give "печатают
     * двое…", and four or more give the generic phrase.
     */
    val typingText: StateFlow<String?> = _typingUsers.map { map ->
        if (map.isEmpty()) return@map null
        when (map.size) {
            1 -> "печатает…"
            2 -> "печатают двое…"
            3 -> "печатают трое…"
            else -> "несколько человек печатают…"
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Typing text wins over everything. Groups and channels then show a member count. Direct chats
     * show presence: "в сети" when online, "был <time>" when the last-seen time formats to
     * something non-blank, and otherwise an empty string.
     */
    val headerSubtitle: StateFlow<String> = combine(
        _peerPresence, typingText, _chatType, _memberCount
    ) { p, t, type, count ->
        when {
            t != null -> t
            type == "group" || type == "channel" -> {
                val n = count.coerceAtLeast(0)
                "$n ${pluralizeParticipants(n)}"
            }
            p != null -> if (p.online) "в сети"
                        else if (!p.lastSeenAt.isNullOrBlank()) {
                            val fmt = formatLastSeen(p.lastSeenAt)
                            if (fmt.isNotBlank()) "был $fmt" else ""
                        } else ""
            else -> ""
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    /**
     * Russian plural rule traced with numbers: 1 and 21 give "участник"; 2, 3, 4 and 22 give
     * "участника"; 11, 12 to 19, 25 and 0 give "участников". The mod100 checks keep 11 to 14 in
     * the last form.
     */
    private fun pluralizeParticipants(n: Int): String {
        val mod10 = n % 10
        val mod100 = n % 100
        return when {
            mod10 == 1 && mod100 != 11 -> "участник"
            mod10 in 2..4 && (mod100 !in 10..19) -> "участника"
            else -> "участников"
        }
    }

    /**
     * Presence is fetched only for "direct" or "dm" chats with a non-blank peerId; a failed fetch
     * leaves the previous presence. The typing cleanup loop is restarted on every call, and the
     * show-typing gate is refreshed only if a chat id is already set.
     */
    fun setChatContext(chatType: String, peerId: String?, memberCount: Int) {
        _chatType.value = chatType
        _peerId.value = peerId
        _memberCount.value = memberCount
        if (chatType == "direct" || chatType == "dm") {
            if (peerId != null && peerId.isNotBlank()) {
                viewModelScope.launch {
                    try {
                        _peerPresence.value = TransportManager.api.getUser(peerId)
                    } catch (_: Exception) {}
                }
            }
        }
        startTypingCleanup()
        currentChatId?.let { if (it.isNotBlank()) refreshShowTypingGate(it) }
    }

    private fun startTypingCleanup() {
        // The previous loop is cancelled first, so repeated context changes never leave two
        // cleanup loops running.
        typingCleanupJob?.cancel()
        typingCleanupJob = viewModelScope.launch {
            while (true) {
                delay(1500)
                val now = System.currentTimeMillis()
                val current = _typingUsers.value
                // Keeps entries younger than 10 seconds. A value is written only when something
                // was removed, so collectors are not woken on every 1.5-second tick.
                val purged = current.filterValues { now - it.atMs < 10_000 }
                if (purged.size != current.size) _typingUsers.value = purged
            }
        }
    }

    private var typingCleanupJob: Job? = null

    internal data class TypingEntry(val name: String, val atMs: Long)

    /**
     * Does nothing until currentChatId is set. Blank text stops typing and deletes the draft. Any
     * other text may send a typing start, restarts the 5-second idle timer, and schedules a draft
     * save.
     */
    fun onInputChanged(text: String) {
        val chatId = currentChatId ?: return
        val now = System.currentTimeMillis()

        if (text.isBlank()) {
            // User cleared input — stop the typing indicator and drop the draft.
            if (typingSentAt > 0L) {
                typingSentAt = 0L
                typingSendJob?.cancel()
                viewModelScope.launch {
                    try { ApiEndpoints.clearTyping(chatId) } catch (_: Exception) {}
                }
            }
            draftSaveJob?.cancel()
            scheduleDraftDelete(chatId)
            return
        }

        lastInputAt = now

        // Typing indicator unless disabled globally or for this chat, or suppressed after a send.
        if (showTypingGlobal != false && showTypingPerChat[chatId] != false && now >= typingSuppressedUntil) {
            // ONLY send "start" when 5+ seconds passed since last indicator.
            if (now - typingSentAt > 5_000L) {
                typingSentAt = now
                viewModelScope.launch {
                    try { ApiEndpoints.setTyping(chatId) } catch (_: Exception) {}
                }
            }

            // If the user pauses typing for ≥5s, clear the typing indicator.
            typingSendJob?.cancel()
            // Each keystroke cancels the previous timer, so the clear fires only 5 seconds after
            // the last keystroke. Resetting typingSentAt there lets the next keystroke send a
            // fresh start at once.
            typingSendJob = viewModelScope.launch {
                delay(5_000L)
                val idle = System.currentTimeMillis() - lastInputAt
                if (idle >= 5_000L) {
                    typingSentAt = 0L
                    ApiEndpoints.clearTyping(chatId)
                }
            }
        }

        // Debounced draft save
        scheduleDraftSave(chatId, text)
    }

    // --- Draft sync ---

    internal val draftRepo: DraftRepository? by lazy {
        try {
            val ctx = CalneriaApp.appContext ?: return@lazy null
            DraftRepository(AppDatabase.getInstance(ctx).draftDao())
        } catch (_: Exception) { null }
    }

    private var draftSaveJob: Job? = null
    /**
     * Text last saved and pushed, or loaded from the database; it is reset to "" after a delete.
     * scheduleDraftSave compares against it to skip unchanged text, and the typing resume check
     * reads it as "input not empty".
     */
    @Volatile internal var lastDraftPushedText = ""
    private val DRAFT_DEBOUNCE_MS = 5000L

    // Initial draft text to pre-fill input when entering chat (loaded from DB).
    private val _initialDraftText = MutableStateFlow<String?>(null)
    val initialDraftText: StateFlow<String?> = _initialDraftText.asStateFlow()

    // Incoming remote draft (from another device).
    internal val _remoteDraftText = MutableStateFlow<String?>(null)
    val remoteDraftText: StateFlow<String?> = _remoteDraftText.asStateFlow()

    /** Load local draft for this chat on open. Called from loadMessages. */
    private fun loadInitialDraft(chatId: String) {
        viewModelScope.launch {
            try {
                val repo = draftRepo ?: return@launch
                val draft = repo.getOnce(chatId)
                if (draft != null && draft.content.isNotEmpty()) {
                    _initialDraftText.value = draft.content
                    lastDraftPushedText = draft.content
                } else {
                    _initialDraftText.value = null
                }
            } catch (_: Exception) {}
        }
    }

    fun consumeInitialDraft() { _initialDraftText.value = null }
    fun consumeRemoteDraft() { _remoteDraftText.value = null }

    /**
     * Debounce example: typing "hi" and then "hi!" within 5 seconds cancels the first job, and
     * only "hi!" is written locally, pushed, and then recorded as pushed. lastDraftPushedText is
     * updated only after both repository calls return.
     */
    private fun scheduleDraftSave(chatId: String, text: String) {
        // Unchanged text since the last push schedules nothing, and any pending save for other
        // text is cancelled.
        draftSaveJob?.cancel()
        if (text == lastDraftPushedText) return
        draftSaveJob = viewModelScope.launch {
            delay(DRAFT_DEBOUNCE_MS)
            val repo = draftRepo ?: return@launch
            val ts = nowRfc3339()
            repo.saveLocal(chatId, text, ts)
            repo.pushIfDirty(chatId)
            lastDraftPushedText = text
        }
    }

    private fun scheduleDraftDelete(chatId: String) {
        viewModelScope.launch {
            val repo = draftRepo ?: return@launch
            repo.delete(chatId)
            lastDraftPushedText = ""
        }
    }

    /**
     * Formats the current time in UTC with milliseconds and a literal Z. A new formatter is built
     * on each call because SimpleDateFormat holds mutable state.
     */
    private fun nowRfc3339(): String {
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
        fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return fmt.format(java.util.Date())
    }

    /**
     * Sets currentChatId synchronously, before any coroutine starts, so input handling works at
     * once. Draft, reactions and member tags are loaded in parallel coroutines beside the message
     * fetch.
     */
    fun loadMessages(chatId: String) {
        currentChatId = chatId
        // Load initial draft for this chat
        loadInitialDraft(chatId)
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            try {
                val uid = TransportManager.savedUserId
                val uidShort = uid?.take(8) ?: "(unset)"
                DebugLog.add("VM", "loadMessages req: chat=${chatId.take(8)} uid=$uidShort limit=50")
                val rawResp = TransportManager.api.getMessages(chatId, limit = 50)
                // Decode MessageItem via kotlinx.serialization directly.
                val messagesArr = rawResp["messages"] as? JsonArray
                val rawCount = messagesArr?.size ?: 0
                DebugLog.add("VM", "loadMessages raw: server returned $rawCount messages (before decode)")
                // Unknown server fields are ignored, and coerceInputValues turns nulls or bad enum
                // values for non-nullable fields with defaults into those defaults instead of
                // failing the whole page.
                val kotlinxJson = kotlinx.serialization.json.Json {
                    ignoreUnknownKeys = true
                    coerceInputValues = true
                }
                val serverMessages: List<MessageItem> = if (messagesArr == null) emptyList() else {
                    messagesArr.map { jel ->
                        kotlinxJson.decodeFromJsonElement(MessageItem.serializer(), jel)
                    }
                }
                DebugLog.add("VM", "loadMessages decoded: ${serverMessages.size} MessageItem (rawCount was $rawCount)")
                // Build pending placeholder items for queued media
                val queued = OutgoingMediaQueue.getForChat(chatId)
                // Queued media that has not reached the server is shown as text-only items with
                // the id "queued-<queue id>" and a sent time taken from queuedAt. Because they are
                // placed before the server page, they appear as the newest items.
                val placeholders = queued.map { s ->
                    val qLabel = if (s.mimeType.startsWith("image/"))
                        "📷 Фото отправится, когда восстановится стабильная связь"
                    else "📄 Файл отправится, когда восстановится стабильная связь"
                    MessageItem(
                        id = "queued-${s.id}",
                        text = qLabel,
                        messageType = "text",
                        sentAt = java.time.Instant.ofEpochMilli(s.queuedAt).toString(),
                        isMine = true
                    )
                }
                val merged = placeholders + serverMessages
                // Replaces the whole list, which also drops any "upload-" placeholders until the
                // upload loop next adds them back.
                _messages.value = merged
                // The page size is 50, so exactly 50 returned messages are taken to mean older
                // ones may exist. Fewer than 50 turns off loadOlderMessages.
                _hasMoreMessages.value = serverMessages.size >= 50
                DebugLog.add("VM", "loaded ${serverMessages.size} msgs (+${placeholders.size} queued); _messages.size=${_messages.value.size}")
            } catch (e: Exception) {
                DebugLog.add("VM", "LOAD ERROR: ${e.message?.take(60)}")
                _error.value = e.message ?: "Ошибка загрузки"
            } finally {
                _isLoading.value = false
            }
        }
        loadAllowedReactions(chatId)
        loadMemberTags(chatId)
    }

    /** Fetch allowed emoji/reactions for the chat. */
    fun loadAllowedReactions(chatId: String) {
        viewModelScope.launch {
            try {
                ru.calneria.app.ui.chats.loadAllowedReactions(chatId, this@ChatViewModel)
                Log.d(TAG, "loadAllowedReactions: ${_allowedReactions.value.size} emojis")
            } catch (e: Exception) {
                Log.w(TAG, "loadAllowedReactions failed: ${e.message}")
            }
        }
    }

    /** Toggle a reaction — calls server then updates the message's reactions + myReactions in-place. */
    fun toggleReaction(messageId: String, emojiId: String) {
        viewModelScope.launch {
            try {
                val msg = _messages.value.firstOrNull { it.id == messageId }
                val currentMy = msg?.myReactions ?: emptyList()
                val isRemoving = emojiId in currentMy
                val resp: JsonObject = if (isRemoving) {
                    TransportManager.api.unreactToMessage(messageId, emojiId)
                } else {
                    TransportManager.api.reactToMessage(messageId, emojiId)
                }
                // Parse the new reactions list from the response
                val reactionsArr = resp["reactions"] as? JsonArray ?: return@launch
                // Entries without a string emoji_id are skipped. A missing display becomes "" and
                // a missing or non-numeric count becomes 0.
                val newReactions = reactionsArr.mapNotNull { el ->
                    val obj = el as? JsonObject ?: return@mapNotNull null
                    val eid = (obj["emoji_id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
                    val disp = (obj["display"] as? JsonPrimitive)?.contentOrNull ?: ""
                    val cnt = (obj["count"] as? JsonPrimitive)?.longOrNull ?: 0L
                    MessageReaction(eid, disp, cnt)
                }
                // For example, myReactions ["a"] with emojiId "a" gives [], and with "b" gives
                // ["a", "b"].
                val newMy = if (isRemoving) currentMy - emojiId else currentMy + emojiId
                // CAS-update to avoid clobbering concurrent message updates
                _messages.update { list ->
                    list.map { m ->
                        if (m.id == messageId) m.copy(reactions = newReactions, myReactions = newMy) else m
                    }
                }
            } catch (e: Exception) {
                _error.value = e.message
            }
        }
    }

    /**
     * The guards stop overlapping page loads and loading after the end. The last list element is
     * the oldest, so its sentAt is the cursor; an empty list or a blank time loads nothing.
     */
    fun loadOlderMessages(chatId: String) {
        if (_isLoadingOlder.value || !_hasMoreMessages.value) return
        val oldest = _messages.value.lastOrNull()?.sentAt ?: return
        if (oldest.isBlank()) return
        viewModelScope.launch {
            _isLoadingOlder.value = true
            try {
                val older = ApiEndpoints.getMessagesOlder(chatId, oldest)
                if (older.isNotEmpty()) {
                    // Older messages are appended after the oldest one, which keeps the
                    // newest-first order. A full page of 50 keeps paging enabled.
                    _messages.update { cur -> cur + older }
                    _hasMoreMessages.value = older.size >= 50
                } else {
                    _hasMoreMessages.value = false
                }
            } catch (_: Exception) {}
            _isLoadingOlder.value = false
        }
    }

    /**
     * Blank text is ignored. Before the network call, typing is stopped, suppressed for 5 seconds
     * and the draft is deleted. The send itself runs in a coroutine and reports failures through
     * sendError.
     */
    fun sendMessage(chatId: String, text: String, replyTo: String? = null) {
        if (text.isBlank()) return
        val wasBroadcast = _broadcastFlag.value
        Log.d(TAG, "sendMessage: chatId=$chatId, text=${text.take(20)}, broadcast=$wasBroadcast")

        // Cancel pending typing failsafe — message send acts as a "stop" signal
        typingSentAt = 0L
        typingSendJob?.cancel()
        viewModelScope.launch { try { ApiEndpoints.clearTyping(chatId) } catch (_: Exception) {} }
        typingSuppressedUntil = System.currentTimeMillis() + TYPING_SUPPRESS_MS
        typingResumeJob?.cancel()
        typingResumeJob = viewModelScope.launch {
            delay(TYPING_SUPPRESS_MS)
            val cid = currentChatId ?: return@launch
            val now = System.currentTimeMillis()
            // Typing is resumed only if the user typed within the last 1.5 seconds of the
            // suppression window and a draft text is recorded. Otherwise no start is sent after a
            // send.
            if (now - lastInputAt < 1500 && lastDraftPushedText.isNotEmpty()) {
                typingSentAt = now
                ApiEndpoints.setTyping(cid)
            }
        }

        // Delete local draft immediately on send
        draftSaveJob?.cancel()
        scheduleDraftDelete(chatId)

        viewModelScope.launch {
            _isSending.value = true
            _sendError.value = null
            try {
                // dedup-by-id helpers
                fun dedupAppend(m: MessageItem) = _messages.update { cur ->
                    if (cur.any { it.id == m.id }) cur else listOf(m) + cur
                }
                // Long texts are split into chunks; one account has a higher chunk limit.
                val isExempt = TransportManager.savedUserId == "b18b1311-4cb4-43dd-84fb-139dd33d8570"
                val chunkLimit = if (isExempt) 25_000 else 10_000

                // Only split when > chunkLimit.
                if (text.length <= chunkLimit) {
                    val msg = ApiEndpoints.sendMessage(chatId, text, replyTo = replyTo, broadcast = wasBroadcast)
                    Log.d(TAG, "sendMessage OK: msgId=${msg.id}, text=${msg.text.take(20)}, listSize=${_messages.value.size}")
                    _messages.update { cur ->
                        val deduped = if (cur.any { it.id == msg.id }) {
                            DebugLog.add("VM", "sent dedup id=${msg.id.take(8)}")
                            cur
                        } else {
                            DebugLog.add("VM", "sent ok id=${msg.id.take(8)}, newSize=${cur.size + 1}")
                            listOf(msg) + cur
                        }
                        deduped
                    }
                    _recomposeSignal.value++
                } else {
                    // split long text on word boundaries — sequential, each as broadcast if flag set;
                    // only the first chunk carries the reply
                    var remaining = text
                    var first = true
                    while (remaining.isNotEmpty()) {
                        // Split example with a limit of 10 000: for a 25 000-character text,
                        // lastIndexOf searches backward from index 10 000 for a space. If one is
                        // at 9 990, the first part is 9 990 characters and the rest loses its
                        // leading spaces. With no space after index 0, the text is cut hard at 10
                        // 000.
                        val cut = if (remaining.length <= chunkLimit) remaining.length else {
                            val wordCut = remaining.lastIndexOf(' ', startIndex = chunkLimit)
                            if (wordCut > 0) wordCut else chunkLimit
                        }
                        val part = remaining.substring(0, cut)
                        remaining = remaining.substring(cut).trimStart()
                        // Chunks are sent one after another. If one fails, the earlier chunks stay
                        // sent and the rest are skipped, with the error shown through sendError.
                        val m = ApiEndpoints.sendMessage(
                            chatId = chatId,
                            text = part,
                            replyTo = if (first) replyTo else null,
                            broadcast = wasBroadcast
                        )
                        dedupAppend(m)
                        _recomposeSignal.value++
                        first = false
                    }
                }
                ChatListViewModel.triggerRefresh()
            } catch (e: Exception) {
                Log.e(TAG, "sendMessage FAILED: ${e.message}", e)
                DebugLog.add("VM", "SEND ERROR: ${e.message?.take(60)}")
                _sendError.value = e.message ?: "Ошибка отправки"
            } finally {
                _isSending.value = false
                // Reset broadcast flag after send (one-shot mode)
                if (wasBroadcast) _broadcastFlag.value = false
            }
        }
    }

    /**
     * Cancels any earlier listener jobs first, so switching chats leaves one set running. It then
     * starts an upload progress loop and an event collector for this chat.
     */
    fun startEventListener(chatId: String) {
        stopEventListener()
        currentChatId = chatId
        DebugLog.add("VM", "listener started for ${chatId.take(8)}")
        Log.d(TAG, "startEventListener: chatId=$chatId")

        // Upload-queue progress, tracked separately from the event stream.
        uploadJob = viewModelScope.launch {
            while (true) {
                // Polls the upload queue once a second rather than collecting it. Each pass
                // removes all "upload-" items and prepends fresh ones for this chat's uploads.
                val ups = OutgoingMediaQueue.uploads.value
                val mine = ups.filter { it.targetChatId == chatId }
                // Replace upload-* placeholders with live progress
                _messages.update { cur ->
                    // Remove old upload-* placeholders
                    val stripped = cur.filter { !it.id.startsWith("upload-") }
                    val newUpload = mine.map { u ->
                        val status = when {
                            u.error != null -> "Ошибка: ${u.error}"
                            u.progress >= 100 -> "Отправляется…"
                            else -> "Загрузка ${u.progress}%"
                        }
                        val isAudio = u.mimeType.startsWith("audio/")
                        val isImage = u.mimeType.startsWith("image/")
                        val label = when {
                            isImage -> "📷"
                            isAudio -> "🎤"
                            else -> "📄"
                        }
                        MessageItem(
                            id = "upload-${u.uploadId}",
                            text = "$label $status",
                            messageType = "text",
                            isMine = true,
                            replyTo = null,
                            sentAt = java.time.Instant.ofEpochMilli(u.queuedAt).toString(),
                        )
                    }
                    newUpload + stripped
                }
                // Redraw even if list identical
                _recomposeSignal.value++
                kotlinx.coroutines.delay(1_000)
            }
        }

        // Frames of this chat go through ChatEventCollector, the upload pipeline's results through
        // StartEventListenerCollector.
        eventJob = viewModelScope.launch {
            // Launched as a child of eventJob, so stopEventListener cancels it together with the
            // collector.
            launch { startEventListenerRequest(chatId, this@ChatViewModel) }
            TransportManager.transport.events.collect(ChatEventCollector(this@ChatViewModel, chatId))
        }
    }

    /**
     * Only the event and upload jobs are stopped. Typing, draft and flush jobs keep running.
     */
    fun stopEventListener() {
        eventJob?.cancel()
        eventJob = null
        uploadJob?.cancel()
        uploadJob = null
    }

    fun markAsRead(chatId: String) {
        // Read receipts are not sent while a voice message is being recorded.
        if (_recordingActive.value) {
            DebugLog.add("VM", "markAsRead skipped: recording active")
            return
        }
        viewModelScope.launch {
            // Failures are ignored, so an unsent read receipt is sent only if this is called
            // again.
            try { ApiEndpoints.markAsRead(chatId) } catch (_: Exception) {}
        }
    }

    fun sendVoiceMessage(
        chatId: String,
        audioBytes: ByteArray,
        durationMs: Int,
        waveform: List<Float>,
        replyTo: String? = null
    ) {
        // Queued via MediaUploadPipeline.
        DebugLog.add("VM", "sendVoice: ${durationMs}ms reply=${replyTo ?: "-"} → pipeline")
        MediaUploadPipeline.sendVoice(chatId, audioBytes, durationMs, waveform, replyTo)
    }

    /**
     * Unlike voice and other media, circle notes are uploaded directly and not through
     * MediaUploadPipeline. The returned message is prepended unless its id is already listed.
     */
    fun sendCircleMessage(chatId: String, videoBytes: ByteArray, durationMs: Long, replyTo: String? = null) {
        // Circle notes are not sent while on the backup channel.
        if (FallbackMode.onBackup.value) {
            _sendError.value = "На резервном канале кружки не отправляются"
            return
        }
        viewModelScope.launch {
            _isSending.value = true
            try {
                val msg = ApiEndpoints.uploadCircle(
                    chatId = chatId,
                    videoBytes = videoBytes,
                    durationMs = durationMs,
                    replyTo = replyTo
                )
                _messages.update { cur ->
                    if (cur.any { it.id == msg.id }) {
                        cur
                    } else {
                        listOf(msg) + cur
                    }
                }
                _recomposeSignal.value++
                ChatListViewModel.triggerRefresh()
            } catch (e: Exception) {
                _sendError.value = e.message
            } finally {
                _isSending.value = false
            }
        }
    }

    fun sendMediaMessage(
        chatId: String,
        bytes: ByteArray,
        name: String,
        mimeType: String,
        caption: String? = null,
        mediaGroupId: String? = null,
        replyTo: String? = null
    ) {
        // Fallback mode may block media; show the reason instead
        val block = FallbackMode.blockedOnBackup(mimeType, name, bytes.size)
        // A non-null result is the reason text for the block, shown as the send error; nothing is
        // queued in that case.
        if (block != null) {
            _sendError.value = block
            return
        }
        DebugLog.add("VM", "sendMedia: $name, ${bytes.size} bytes, $mimeType reply=${replyTo ?: "-"} → pipeline")
        MediaUploadPipeline.sendMedia(
            chatId = chatId,
            rawBytes = bytes,
            name = name,
            mimeType = mimeType,
            caption = caption,
            mediaGroupId = mediaGroupId,
            replyTo = replyTo
        )
    }

    fun editMessage(messageId: String, newText: String) {
        viewModelScope.launch {
            try {
                // Only the server is called. _messages is not changed here, and errors are
                // reported through sendError.
                ApiEndpoints.editMessage(messageId = messageId, newText = newText)
            } catch (e: Exception) {
                _sendError.value = e.message ?: "Ошибка редактирования"
            }
        }
    }

    /**
     * Only the local list changes. No server call is made, so the message returns on the next full
     * load.
     */
    fun hideMessageLocally(messageId: String) {
        _messages.update { cur -> cur.filter { it.id != messageId } }
        _recomposeSignal.value++
    }

    /**
     * The local list is not changed here. The message stays visible unless it is removed some
     * other way, such as by hideMessageLocally.
     */
    fun deleteMessage(chatId: String, messageId: String) {
        Log.d(TAG, "deleteMessage: chatId=$chatId, messageId=$messageId")
        DebugLog.add("VM", "delete: $messageId")
        viewModelScope.launch {
            try {
                ApiEndpoints.deleteMessage(chatId, messageId)
                Log.d(TAG, "deleteMessage OK: messageId=$messageId")
                DebugLog.add("VM", "delete ok")
            } catch (e: Exception) {
                Log.e(TAG, "deleteMessage FAILED: ${e.message}", e)
                DebugLog.add("VM", "delete ERR: ${e.message?.take(60)}")
                _sendError.value = e.message ?: "Ошибка удаления"
            }
        }
    }

    /**
     * viewModelScope is cancelled when the view model is cleared anyway. These explicit cancels
     * stop the listeners and timers first.
     */
    override fun onCleared() {
        super.onCleared()
        stopEventListener()
        typingSendJob?.cancel()
        typingCleanupJob?.cancel()
        typingResumeJob?.cancel()
        draftSaveJob?.cancel()
    }

    // ============ Scheduled messages ============

    internal val _scheduledItems = MutableStateFlow<List<JsonObject>>(emptyList())
    val scheduledItems: StateFlow<List<JsonObject>> = _scheduledItems.asStateFlow()

    internal val _scheduleError = MutableStateFlow<String?>(null)
    val scheduleError: StateFlow<String?> = _scheduleError.asStateFlow()

    fun clearScheduleError() { _scheduleError.value = null }

    /**
     * Blank text is ignored. The time is turned into ISO-8601 UTC; for example, 0 becomes
     * "1970-01-01T00:00:00Z". loadScheduledList runs in its own coroutine, so onSuccess can run
     * before the list is refreshed.
     */
    fun scheduleTextMessage(
        chatId: String,
        text: String,
        epochMillisUtc: Long,
        replyTo: String? = null,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        if (text.isBlank()) return
        val iso = Instant.ofEpochMilli(epochMillisUtc).toString()
        viewModelScope.launch {
            try {
                ApiEndpoints.postScheduledText(chatId, text, iso, replyTo)
                loadScheduledList(chatId)
                withContext(Dispatchers.Main) { onSuccess() }
            } catch (e: Exception) {
                Log.e(TAG, "scheduleTextMessage failed: ${e.message}")
                withContext(Dispatchers.Main) { onError(e.message ?: "Ошибка планирования") }
            }
        }
    }

    /**
     * A failed load empties the list instead of keeping stale entries.
     */
    fun loadScheduledList(chatId: String) {
        viewModelScope.launch {
            try {
                val items = ApiEndpoints.listScheduledMessages(chatId)
                _scheduledItems.value = items
            } catch (e: Exception) {
                Log.w(TAG, "loadScheduledList: ${e.message}")
                _scheduledItems.value = emptyList()
            }
        }
    }

    /**
     * On success, the entry whose "id" string matches is removed locally without a reload. onDone
     * runs in both cases, and errors go to scheduleError instead.
     */
    fun cancelScheduled(scheduledId: String, chatId: String, onDone: () -> Unit = {}) {
        viewModelScope.launch {
            try {
                ApiEndpoints.cancelScheduledMessage(scheduledId)
                _scheduledItems.update { list ->
                    list.filter { (it["id"] as? JsonPrimitive)?.contentOrNull != scheduledId }
                }
                withContext(Dispatchers.Main) { onDone() }
            } catch (e: Exception) {
                _scheduleError.value = e.message
                withContext(Dispatchers.Main) { onDone() }
            }
        }
    }

    /**
     * A null newText or time is passed through as null. The list is reloaded after a successful
     * edit, and callbacks run on the main dispatcher.
     */
    fun editScheduled(
        scheduledId: String,
        chatId: String,
        newText: String? = null,
        newScheduledForEpochMillisUtc: Long? = null,
        onDone: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        val iso = newScheduledForEpochMillisUtc?.let { Instant.ofEpochMilli(it).toString() }
        viewModelScope.launch {
            try {
                ApiEndpoints.editScheduledMessage(scheduledId, newText, iso)
                loadScheduledList(chatId)
                withContext(Dispatchers.Main) { onDone() }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { onError(e.message ?: "Ошибка редактирования") }
            }
        }
    }

    companion object {
        private const val TAG = "ChatViewModel"
    }
}
