/*
 * Shows a bell button with a red count of pending join requests, drawn only after the chat type,
 * privacy mode, both ids and an approval permission check all pass. The count is loaded from the
 * server for each chatId, then adjusted locally on every matching event and reloaded after it.
 * refreshCount makes the network call and writes into the same MutableState that the composable
 * reads.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filter
import ru.calneria.app.data.JoinRequestEvent
import ru.calneria.app.data.JoinRequestEventBus
import ru.calneria.app.data.PermissionsCache
import ru.calneria.app.data.api.ApiEndpoints

/**
 * Колокольчик с числом ожидающих заявок на вступление в группу;
 * показывается только тем, кто может их одобрять.
 */
@Composable
fun JoinBellBadge(
    chatId: String,
    chatType: String,
    privacyMode: String,
    selfUserId: String,
    onClick: () -> Unit,
) {
    // Only groups and channels whose privacy mode lets requests wait for approval get a bell.
    if (chatType != "group" && chatType != "channel") return
    if (privacyMode != "public_moderated" && privacyMode != "by_link") return
    if (chatId.isBlank() || selfUserId.isBlank()) return

    // The value starts as false, so the bell stays hidden until the permission lookup on the IO
    // dispatcher returns true; the lookup runs again when chatId or selfUserId changes.
    val canApprove = produceState(initialValue = false, chatId, selfUserId) {
        value = withContext(Dispatchers.IO) {
            PermissionsCache.hasPermission(chatId, selfUserId, "approve_join_requests")
        }
    }.value
    if (!canApprove) return

    // The remember call has no key, so a previous chat's count stays visible until the new load
    // replaces it.
    val pendingCount = remember { mutableStateOf(0) }

    LaunchedEffect(chatId) {
        refreshCount(chatId, pendingCount)
    }
    // Keyed on chatId, so a different chat cancels this collection and starts a new one filtered
    // to that chat.
    LaunchedEffect(chatId) {
        JoinRequestEventBus.events
            .filter { it.chatId == chatId }
            .collect {
                when (it) {
                    is JoinRequestEvent.Received -> pendingCount.value++
                    is JoinRequestEvent.Decided,
                    is JoinRequestEvent.AutoRejected -> {
                        // Guard keeps the badge from going negative when a decision arrives before
                        // the first load has counted that request.
                        if (pendingCount.value > 0) pendingCount.value--
                    }
                }
                // The server list size then replaces the local adjustment; if that load fails, the
                // adjusted value stays.
                refreshCount(chatId, pendingCount)
            }
    }

    Box {
        IconButton(onClick = onClick, content = ComposableSingletonsJoinBellBadgeKt.lambda_1)
        if (pendingCount.value > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-6).dp, y = 6.dp)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.error),
                contentAlignment = Alignment.Center,
            ) {
                // Keeps the label short inside the 16dp circle: 7 shows "7", 120 shows "99+".
                Text(
                    text = if (pendingCount.value > 99) "99+" else pendingCount.value.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onError,
                )
            }
        }
    }
}

private suspend fun refreshCount(chatId: String, state: MutableState<Int>) {
    // при ошибке загрузки счётчик остаётся прежним
    try {
        val list = withContext(Dispatchers.IO) {
            ApiEndpoints.joinRequestList(chatId, "pending")
        }
        state.value = list.size
    } catch (_: Exception) {
    }
}
