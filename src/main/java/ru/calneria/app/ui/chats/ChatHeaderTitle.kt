/*
 * Renders the chat top-bar title as a clickable column next to a dropdown menu whose open state
 * belongs to the caller, through dmHeaderMenuOpen, onOpenMenu and onDismissMenu. The title
 * collects the FallbackPeers.peers flow with lifecycle awareness, so it recomposes when that set
 * changes. Every menu action dismisses the menu before acting. Unblocking runs as suspend work in
 * the caller's scope, while blocking is passed to a dialog callback.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.calneria.app.transport.FallbackPeers
import ru.calneria.app.transport.TransportManager

/**
 * Title shown in the chat top bar. A tap opens chat info; a long-press on a
 * DM opens the header menu with info and block/unblock actions. Shows 🐌
 * when the peer is in the fallback peer set.
 */
@Composable
internal fun ChatHeaderTitle(
    isDm: Boolean,
    peerUserId: String?,
    dmHeaderMenuOpen: Boolean,
    onOpenMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onChatInfoClick: (chatId: String, chatName: String, chatType: String) -> Unit,
    chatId: String,
    chatName: String,
    chatType: String,
    subtitle: String,
    scope: CoroutineScope,
    context: Context,
    onUnblockPeer: suspend (peerUserId: String, context: Context) -> Unit,
    onOpenBlockDialog: (peerUserId: String, name: String) -> Unit,
) {
    val peers by FallbackPeers.peers.collectAsStateWithLifecycle()
    // This is false whenever peerUserId is null. For example, peer "u1" in the set {"u1"} with
    // chatName "Alice" gives the title "🐌 Alice".
    val viaFallback = peerUserId != null && peers.contains(peerUserId)
    val title = if (viaFallback) "🐌 $chatName" else chatName
    // Tap opens chat info; long-press opens the header menu for DMs only.
    Box {
        // Long-press also needs a non-null peerUserId, so a DM without one opens no menu.
        Column(
            Modifier.combinedClickable(
                onLongClick = {
                    if (peerUserId != null && isDm) onOpenMenu()
                },
                onClick = { onChatInfoClick(chatId, chatName, chatType) },
            ),
        ) {
            Text(title)
            // An empty subtitle skips the second line instead of drawing a blank row.
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Visibility depends only on dmHeaderMenuOpen, so the menu closes only when the caller
        // clears that flag in response to onDismissMenu.
        DropdownMenu(expanded = dmHeaderMenuOpen, onDismissRequest = onDismissMenu) {
            DropdownMenuItem(
                text = { Text("Info") },
                onClick = {
                    onDismissMenu()
                    onChatInfoClick(chatId, chatName, chatType)
                },
            )
            // Without a known peer, the menu holds only the info item.
            if (peerUserId != null) {
                // Re-read the blocked set whenever the menu is toggled.
                val currentlyBlocked = remember(dmHeaderMenuOpen, peerUserId) {
                    // blockedSet is read directly rather than observed. A block change while the
                    // menu stays open shows only after dmHeaderMenuOpen or peerUserId changes.
                    TransportManager.blockedSet.contains(peerUserId)
                }
                if (currentlyBlocked) {
                    // The unblock call is launched in the caller's scope, so its lifetime follows
                    // that scope rather than this menu item.
                    DropdownMenuItem(
                        text = { Text("Разблокировать") },
                        onClick = {
                            onDismissMenu()
                            scope.launch { onUnblockPeer(peerUserId, context) }
                        },
                    )
                } else {
                    // The peer id and chat name go to the caller, which opens the block dialog.
                    DropdownMenuItem(
                        text = { Text("Заблокировать…") },
                        onClick = {
                            onDismissMenu()
                            onOpenBlockDialog(peerUserId, chatName)
                        },
                    )
                }
            }
        }
    }
}
