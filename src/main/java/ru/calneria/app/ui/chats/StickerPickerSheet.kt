/*
 * Loads the user's own sticker packs from the transport API into a bottom sheet, lets the user
 * switch packs with tabs and sends a sticker on tap. The parsed packs, the chosen pack id, the
 * error flag and a reload counter live in remembered state. The effect keyed on that counter is
 * the only place that fills them, and the sheet body only reads them. Raising the counter from the
 * retry button is the only way to fetch again.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.calneria.app.transport.TransportManager

/**
 * Выбор стикера из своих наборов (list_my_sticker_packs): вкладки наборов (PackTabs), сетка
 * стикеров, нажатие отправляет стикер (sendStickerAction).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StickerPickerSheet(
    chatId: String,
    onDismiss: () -> Unit,
    onOpenManager: () -> Unit,
    replyToMsgId: String?,
    onReplyCleared: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each entry pairs a pack with its own stickers, so the tab row and the grid read from the
    // same list and cannot drift apart.
    var packs by remember { mutableStateOf<List<Pair<StickerPack, List<StickerItem>>>>(emptyList()) }
    var currentPackId by remember { mutableStateOf<String?>(null) }
    var loadError by remember { mutableStateOf(false) }
    // Only read as the effect key: each increment restarts the load below.
    var reloadKey by remember { mutableStateOf(0) }
    // The error flag is cleared before the request, so a retry hides the error text for as long as
    // the new request runs.
    LaunchedEffect(reloadKey) {
        loadError = false
        // Any exception from the request ends in the error branch with the previous packs left as
        // they were; the error text is checked first, so those packs are not shown.
        val resp = runCatching { TransportManager.api.listMyStickerPacks() }.getOrNull() ?: run {
            loadError = true
            return@LaunchedEffect
        }
        // A missing or non-array "packs" field yields an empty list, which the sheet shows as "no
        // sticker packs" rather than as an error.
        packs = (resp["packs"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
            // A pack without a string "id" is dropped entirely, because tabs and selection are
            // matched by that id. A missing name becomes "" and a missing author stays null.
            val pack = StickerPack(o.s("id") ?: return@mapNotNull null, o.s("name").orEmpty(), o.s("author"))
            val stickers = (o["stickers"] as? JsonArray).orEmpty().mapNotNull { st ->
                val so = st as? JsonObject ?: return@mapNotNull null
                // Stickers without an id are skipped. Each sticker carries its pack's id, and a
                // missing file_id becomes "".
                StickerItem(so.s("id") ?: return@mapNotNull null, pack.id, so.s("emoji"), so.s("file_id").orEmpty())
            }
            pack to stickers
        }
        // Every load resets the selection to the first pack, or null if nothing was parsed.
        currentPackId = packs.firstOrNull()?.first?.id
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Стикеры", modifier = Modifier.weight(1f).padding(8.dp))
            TextButton(onClick = onOpenManager) { Text("Наборы") }
        }
        if (loadError) {
            Text("Не удалось загрузить наборы стикеров", modifier = Modifier.padding(16.dp))
            TextButton(onClick = { reloadKey++ }, modifier = Modifier.padding(horizontal = 8.dp)) { Text("Повторить") }
            return@ModalBottomSheet
        }
        if (packs.isEmpty()) {
            Text("Нет наборов стикеров", modifier = Modifier.padding(16.dp))
            return@ModalBottomSheet
        }
        // If currentPackId matches no pack (for example null), indexOfFirst gives -1 and the index
        // falls back to 0. The tab row and the grid then both use the first pack, and indexing
        // packs stays in range because the empty case returned above.
        val selected = packs.indexOfFirst { it.first.id == currentPackId }.coerceAtLeast(0)
        ScrollableTabRow(selectedTabIndex = selected) {
            PackTabs(packs.map { it.first }, currentPackId) { currentPackId = it }
        }
        val stickers = packs[selected].second
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Four fixed columns. A pack with 10 stickers fills rows of 4, 4 and 2.
            items(stickers.size) { i ->
                val st = stickers[i]
                // A sticker without an emoji is drawn with a placeholder glyph. sendStickerAction
                // is called while composing and returns the click handler. The chat, the reply
                // target and the dismiss and reply-clear callbacks are passed into that handler.
                Text(
                    text = st.emoji ?: "🖼",
                    fontSize = 36.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .size(64.dp)
                        .clickable(onClick = sendStickerAction(scope, chatId, st, replyToMsgId, context, onReplyCleared, onDismiss)),
                )
            }
        }
    }
}
