/*
 * Shows a small chip with the current chat's position in its bundle of paired chats, and opens a
 * menu for jumping to another chat in that bundle. The composable gets its list from
 * resolveAndLoad, once per chat id and again after each matching bundle event from the shared
 * event bus. The loaded list is held in Compose state, so each reload redraws the chip and the
 * menu. Choosing an entry is passed up through onSwitchTo, leaving the navigation to the caller.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.filter

import ru.calneria.app.data.PairedEvent
import ru.calneria.app.data.PairedEventBus
import ru.calneria.app.data.api.ApiEndpoints

@Composable
fun PairedSwitcher(
    chatId: String,
    currentChatName: String,
    onSwitchTo: (paired: String, name: String) -> Unit,
) {
    // Keyed on chatId, so moving to another chat starts again from an empty list. The previous
    // chat's bundle is not shown while the new one loads.
    val items = remember(chatId) { mutableStateOf<List<BundleItem>>(emptyList()) }
    var menuOpen = remember { mutableStateOf(false) }

    // Restarts whenever chatId changes, and is cancelled when the switcher leaves the composition.
    LaunchedEffect(chatId) { items.value = resolveAndLoad(chatId, currentChatName) }

    // Reload whenever a paired chat is attached, frozen, unfrozen, deleted or changes visibility.
    LaunchedEffect(chatId) {
        // collect suspends for the life of this effect. Every matching event triggers a full
        // network reload, not a local change to the list.
        PairedEventBus.events
            .filter { e -> e is PairedEvent.Attached || e is PairedEvent.Frozen || e is PairedEvent.Unfrozen || e is PairedEvent.Deleted || e is PairedEvent.VisibilityChanged }
            .collect { items.value = resolveAndLoad(chatId, currentChatName) }
    }

    // This return sits after both effects, so loading and event collection keep running while the
    // chip is hidden. Without that, a later Attached event could never make it appear.
    if (items.value.size < 2) return   // nothing to switch between without at least one paired chat

    // resolveAndLoad adds the current chat first, so this is normally 0. The fallback also gives 0
    // if the id is missing. Example: a main chat with two paired chats shows "1/3".
    val activeIndex = items.value.indexOfFirst { it.id == chatId }.takeIf { it >= 0 } ?: 0
    Box {
        Surface(
            modifier = Modifier.padding(horizontal = 4.dp).clip(RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // The click sits inside the Surface's clip, so only the rounded chip area responds.
            Row(
                modifier = Modifier.clickable { menuOpen.value = true }.padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.SwapHoriz, "Переключение между чатами связки", Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text("${activeIndex + 1}/${items.value.size}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
            }
        }
        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            items.value.forEach { item ->
                DropdownMenuItem(
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // For example, a frozen main chat named Work reads "★ Work
                            // (заморожен)" in the dimmer colour. The current chat is shown in
                            // semibold.
                            Text(
                                (if (item.isMain) "★ " else "") + item.name + (if (item.frozen) " (заморожен)" else ""),
                                color = if (item.frozen) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                                fontWeight = if (item.id == chatId) FontWeight.SemiBold else FontWeight.Normal,
                            )
                            if (item.isPrivate) {
                                Spacer(Modifier.width(6.dp))
                                Icon(Icons.Default.Lock, "Приватный", Modifier.size(12.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    },
                    onClick = { menuOpen.value = false; if (item.id != chatId) onSwitchTo(item.id, item.name) },
                )
            }
        }
    }
}

// Loads the main chat followed by its paired chats; empty on failure or when there are no paired chats.
internal suspend fun resolveAndLoad(chatId: String, currentChatName: String): List<BundleItem> = try {
    // The request runs on the IO dispatcher, so the network call stays off the main thread.
    val pairedList = withContext(Dispatchers.IO) { ApiEndpoints.pairedList(chatId) }
    // With no paired chats the result is empty rather than a single-item list, so the switcher
    // stays hidden.
    if (pairedList.isEmpty()) {
        emptyList()
    } else {
        buildList {
            // The given chat always goes first and is the only one marked as main. An empty name
            // is replaced with a placeholder.
            add(BundleItem(chatId, currentChatName.ifEmpty { "Основной" }, true, false, false))
            pairedList.forEach {
                // A paired chat counts as frozen when frozenAt is set, whatever its value.
                add(BundleItem(it.pairedChatId, it.name.ifEmpty { "Без названия" }, false, it.isPrivate, it.frozenAt != null))
            }
        }
    }
} catch (_: Exception) {
    // Any exception leaves the list empty, which hides the switcher instead of showing an error.
    emptyList()
}
