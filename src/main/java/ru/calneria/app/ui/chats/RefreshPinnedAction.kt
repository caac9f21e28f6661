/*
 * Reloads a chat's pinned messages from the server into Compose state. RefreshPinnedAction only
 * launches refreshPinned in its scope, and refreshPinned parses the "messages" array into
 * PinnedMsg items, then resets an out-of-range index to 0 (index 3 with two items left becomes 0).
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.calneria.app.transport.TransportManager

internal class RefreshPinnedAction(
    private val scope: CoroutineScope,
    private val chatId: String,
    private val pinnedMessages: MutableState<List<PinnedMsg>>,
    private val pinnedIndex: MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        scope.launch { refreshPinned(chatId, pinnedMessages, pinnedIndex) }
    }
}

/** Перечитывает закреплённые сообщения чата (get_pinned_messages) для плашки над лентой. */
internal suspend fun refreshPinned(
    chatId: String,
    pinnedMessages: MutableState<List<PinnedMsg>>,
    pinnedIndex: MutableState<Int>,
) {
    // A failed request or a null response returns early, leaving the list and index unchanged.
    val resp = runCatching { TransportManager.api.getPinnedMessages(chatId) }.getOrNull() ?: return
    // A missing or non-array "messages" field yields an empty list, and non-object elements are
    // dropped.
    pinnedMessages.value = (resp["messages"] as? JsonArray).orEmpty().mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        // A missing, non-primitive or JSON-null field reads as an empty string.
        fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // Entries without an id are skipped, while the other fields may stay empty.
        PinnedMsg(s("id").ifEmpty { return@mapNotNull null }, s("text"), s("sender_name"), s("created_at"))
    }
    // Индекс остаётся в пределах нового списка.
    if (pinnedIndex.value >= pinnedMessages.value.size) pinnedIndex.value = 0
}
