/*
 * Lays out media items as a three-column grid of square cells inside one lazy list item. A tap on
 * a cell opens the item through openItem with the fixed category "images", and a long tap stores
 * the item in menuFor for the context menu. The state holders are only forwarded to openItem, and
 * the class keeps no state of its own.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

internal class MediaGalleryRows(
    private val items: List<MediaItem>,
    private val menuFor: MutableState<MediaItem?>,
    private val ctx: Context, private val scope: CoroutineScope,
    private val data: MutableState<Map<String, List<MediaItem>>>,
    private val imgViewerList: MutableState<List<MediaItem>>,
    private val imgViewerIndex: MutableIntState,
    private val playerItem: MutableState<Pair<File, Boolean>?>,
) {
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        Column(Modifier.padding(2.dp)) {
            // chunked(3) makes rows of up to three items, so 7 items give rows of 3, 3 and 1, and
            // the last row gets two spacers from the repeat below.
            items.chunked(3).forEach { row ->
                Row(Modifier.fillMaxWidth()) {
                    // Equal weights with a 1:1 aspect ratio make each cell a square one third of
                    // the row width.
                    row.forEach { item ->
                        Box(Modifier.weight(1f).aspectRatio(1f).padding(1.dp)
                            .combinedClickable(onClick = { openItem(ctx, scope, data, imgViewerList, imgViewerIndex, playerItem, "images", item) },
                                onLongClick = { menuFor.value = item })) {
                            // The thumbnail's own click calls the same openItem as the box around
                            // it, so both paths open the item the same way.
                            MediaThumb(item.fileId) { openItem(ctx, scope, data, imgViewerList, imgViewerIndex, playerItem, "images", item) }
                        }
                    }
                    // добиваем ряд пустыми ячейками чтобы сетка была ровной
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
