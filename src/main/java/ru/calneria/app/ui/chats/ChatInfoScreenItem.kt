/*
 * Draws the quick-action row at the top of a chat info list. The row has a sound button, which
 * only sets the shared showMuteSheet flag, and, in direct chats only, a friend toggle that
 * launches chatInfoFriendAction on the supplied coroutine scope. All state sits in MutableState
 * holders owned by the caller, and reading their values here makes the row recompose when they
 * change. A fixed gap follows the row.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isGroupChat is fixed per instance; the other holders are read or written on every composition
 * and click.
 */
internal class ChatInfoScreenItem(
    private val isGroupChat: Boolean,
    private val showMuteSheet: MutableState<Boolean>,
    private val isMuted: MutableState<Boolean>,
    private val otherUserId: MutableState<String?>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val isFriend: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Quick action buttons
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top,
    ) {
        // Mute button, opens the mute sheet
        Column(
            modifier = Modifier.clickable { showMuteSheet.value = true },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Muted shows VolumeOff in the error color; otherwise it shows Notifications in the
            // primary color.
            Icon(
                if (isMuted.value) Icons.AutoMirrored.Filled.VolumeOff else Icons.Default.Notifications,
                "Звук",
                modifier = Modifier.size(28.dp),
                tint = if (isMuted.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "Звук",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // Friend button (only for DMs)
        if (!isGroupChat) {
            // Group chats emit no second column, so SpaceEvenly leaves the sound button alone in
            // the row.
            Column(
                modifier = Modifier.clickable {
                    // While the other user's id is still null, a tap does nothing and no coroutine
                    // starts.
                    val uid = otherUserId.value ?: return@clickable
                    // The action runs in a coroutine from the caller's scope, so the click handler
                    // returns at once.
                    scope.launch {
                        chatInfoFriendAction(uid, context, isFriend)
                    }
                },
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // When isFriend is true, the icon, description and red tint switch to the removal
                // form.
                Icon(
                    if (isFriend.value) Icons.Filled.PersonRemove else Icons.Default.PersonAdd,
                    if (isFriend.value) "Удалить из друзей" else "В друзья",
                    modifier = Modifier.size(28.dp),
                    tint = if (isFriend.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.height(4.dp))
                // The visible label is shorter than the icon's description text.
                Text(
                    if (isFriend.value) "Удалить" else "В друзья",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }

    // This spacer is emitted for both chat kinds, below the row.
    Spacer(Modifier.height(24.dp))

    }
}
