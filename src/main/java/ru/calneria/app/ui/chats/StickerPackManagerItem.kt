/*
 * Draws one row of the sticker-pack list: the pack name, then rename, add-sticker and delete
 * actions, then a divider. The row has no logic of its own; each action stores this row's pack
 * into one of three caller-owned target states, so the caller can react when a target is set.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.StickerPackManagerItem(
    index: Int,
    myPacks: MutableState<List<StickerPack>>,
    renameTarget: MutableState<StickerPack?>,
    addStickerTarget: MutableState<StickerPack?>,
    deleteTarget: MutableState<StickerPack?>,
) {
    // The list is indexed on every recomposition, so index must lie within myPacks.value or this
    // throws; the caller's item count must come from the same list.
    val pack = myPacks.value[index]
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f with fill takes all leftover width, pushing the three actions to the right
        // edge and squeezing long names instead of the buttons.
        Text(
            text = pack.name,
            modifier = Modifier.weight(weight = 1f, fill = true),
            fontWeight = FontWeight(weight = 500),
        )
        // The lambda captures the pack read at composition, so a click assigns that object even if
        // the list has changed since.
        IconButton(onClick = { renameTarget.value = pack }) {
            Icon(Icons.Outlined.Edit, contentDescription = "Переименовать", modifier = Modifier.size(size = 20.dp))
    }
        TextButton(onClick = { addStickerTarget.value = pack }) {
            Text(text = "+ Стикер", fontSize = 12.sp)
    }
        IconButton(onClick = { deleteTarget.value = pack }) {
            Icon(
                Icons.Outlined.Delete,
                contentDescription = "Удалить",
                tint = MaterialTheme.colorScheme.error,
                modifier = Modifier.size(size = 20.dp),
            )
    }
    }
    // The divider sits outside the Row, so it spans full width under every item, including the
    // last.
    HorizontalDivider()
}
