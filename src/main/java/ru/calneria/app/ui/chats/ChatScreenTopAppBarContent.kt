/*
 * Builds the action row of the chat screen's top bar; the caller creates an instance and invokes
 * it like a composable. It reads the Compose state objects passed in and writes `searchMode`,
 * `searchQuery` and `allowSave`, so the screen that owns them sees the changes. Actions are
 * emitted in a fixed order: paired switcher, optional join bell, search, optional topic stats,
 * optional save lock, then call buttons for direct chats. `toggleAllowSave` only computes the
 * flipped flag and shows a toast, and the click coroutine stores the result.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.TopicModel
import ru.calneria.app.ui.chats.join_requests.JoinBellBadge
import ru.calneria.app.ui.chats.paired.PairedSwitcher

/**
 * Top app bar actions of the chat screen.
 */
internal class ChatScreenTopAppBarContent(
    private val chatId: String,
    private val chatName: String,
    private val onSwitchToChat: (toChatId: String, toChatName: String, fromChatType: String) -> Unit,
    private val chatType: String,
    private val selfUserIdForBadge: String,
    private val onOpenChatSettings: (chatId: String, chatName: String, section: String, highlightId: String) -> Unit,
    private val isDm: Boolean,
    private val context: Context,
    private val onCallClick: (chatId: String, chatName: String) -> Unit,
    private val chatPrivacyMode: MutableState<String?>,
    private val searchMode: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val isGpTopics: Boolean,
    private val canSeeBroadcastStats: Boolean,
    private val onOpenTopicStats: (topicId: String) -> Unit,
    private val topicsList: State<List<TopicModel>>,
    private val currentTopicIdVal: State<String?>,
    private val canManageAllowSave: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val allowSave: MutableState<Boolean>,
    private val onVideoCallClick: (chatId: String, chatName: String) -> Unit
) {
    /**
     * The `operator` modifier lets callers write `content()`. Each button appears only while its
     * condition holds on the current composition.
     */
    @Composable
    operator fun invoke() {
        // Adapts the switcher's two-argument callback to `onSwitchToChat` by adding this chat's
        // type as the source type. The keys rebuild the lambda only when the callback or the type
        // changes.
        val onPairedSwitch = remember(onSwitchToChat, chatType) {
            { switchChatId: String, switchChatName: String ->
                onSwitchToChat(switchChatId, switchChatName, chatType)
            }
        }
        PairedSwitcher(chatId, chatName, onPairedSwitch)

        // An empty `selfUserIdForBadge` hides the join-request bell entirely.
        if (selfUserIdForBadge.length > 0) {
            val onBellClick = remember(onOpenChatSettings, chatId, chatName) {
                {
                    // Opens settings at the "bundle" section with "invite_links" as the highlight
                    // target.
                    onOpenChatSettings(chatId, chatName, "bundle", "invite_links")
                }
            }
            // A null privacy mode is passed as an empty string.
            JoinBellBadge(chatId, chatType, chatPrivacyMode.value.orEmpty(), selfUserIdForBadge, onBellClick)
        }

        val onSearchClick = remember {
            {
                // Opening search also clears the previous query, so each search starts blank.
                searchMode.value = true
                searchQuery.value = ""
            }
        }
        IconButton(onClick = onSearchClick) {
            Icon(Icons.Default.Search, contentDescription = null)
        }

        // Topic currently open in a topics group, if any
        val currentTopic = if (isGpTopics) topicsList.value.find { it.topicId == currentTopicIdVal.value } else null
        // The stats button needs all three: an open topic, a broadcast topic, and permission.
        if (currentTopic != null && currentTopic.isBroadcast && canSeeBroadcastStats) {
            // Keyed on the topic, so a click after switching topics reports the new topic's id.
            val onStatsClick = remember(onOpenTopicStats, currentTopic) {
                {
                    onOpenTopicStats(currentTopic.topicId)
                }
            }
            IconButton(onClick = onStatsClick) {
                Icon(Icons.Default.BarChart, contentDescription = null)
            }
        }

        // Reading `.value` here recomposes the bar when the permission changes.
        if (canManageAllowSave.value) {
            Box(
                modifier = Modifier
                    .padding(horizontal = 4.dp)
                    .size(20.dp)
                    .clickable {
                        scope.launch {
                            // The new value is assigned to `allowSave` here, which recomposes the
                            // icon below.
                            val allow = toggleAllowSave(context, allowSave, chatId)
                            allowSave.value = allow
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // Shows the current state as an open or closed lock. The description names the
                // action a tap will perform.
                val icon = if (allowSave.value) Icons.Default.LockOpen else Icons.Default.Lock
                val desc = if (allowSave.value) "Запретить сохранение" else "Разрешить сохранение"
                val tint = if (allowSave.value) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    // The error tint marks the state where saving is forbidden.
                    MaterialTheme.colorScheme.error
                }
                Icon(icon, desc, Modifier.size(12.dp), tint)
            }
        }

        if (isDm) {
            // Mode 0 is Context.MODE_PRIVATE.
            val callPrefs = remember(context) { context.getSharedPreferences("calneria_call_settings", 0) }
            // Video call button is hidden for voice-only preset or masked video type
            val videoHidden = remember(callPrefs) {
                val preset = callPrefs.getString("preset", "normal") ?: "normal"
                val maskVideoType = callPrefs.getBoolean("mask_video_type", false)
                preset == "voice_only" || maskVideoType
            }
            val onCall = remember(onCallClick, chatId, chatName) {
                {
                    onCallClick(chatId, chatName)
                }
            }
            IconButton(onClick = onCall) {
                Icon(Icons.Default.Call, contentDescription = null)
            }
            if (!videoHidden) {
                IconButton(onClick = { onVideoCallClick(chatId, chatName) }) {
                    Icon(Icons.Default.Videocam, contentDescription = null)
                }
            }
        }
    }
}

/**
 * Переключает разрешение сохранять сообщения чата и возвращает новое значение. Сервер такой
 * настройки не знает, поэтому она действует только на этом устройстве.
 */
internal fun toggleAllowSave(context: Context, allowSave: MutableState<Boolean>, chatId: String): Boolean {
    // Flips the current flag, so true gives false.
    val allow = !allowSave.value
    // The toast reports the new state, not the old one.
    android.widget.Toast.makeText(
        context, if (allow) "Сохранение разрешено" else "Сохранение запрещено", android.widget.Toast.LENGTH_SHORT,
    ).show()
    // `allowSave` is left unchanged here; for example, true yields false, and the caller stores
    // it.
    return allow
}
