/*
 * Shows a single media entry as a lazy list row through MediaRowItem. A tap passes the stored
 * category to openItem together with the shared viewer and player state. A long tap puts the item
 * in menuFor.
 */
package ru.calneria.app.ui.chats

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope

/** Одна строка-медиа в списке; тап открывает, долгий тап выбирает её для меню. */
internal class MediaRowItemContent(
    private val cat: String,
    private val item: MediaItem,
    private val ctx: Context, private val scope: CoroutineScope,
    private val data: MutableState<Map<String, List<MediaItem>>>,
    private val imgViewerList: MutableState<List<MediaItem>>,
    private val imgViewerIndex: MutableIntState,
    private val playerItem: MutableState<Pair<File, Boolean>?>,
    private val menuFor: MutableState<MediaItem?>,
) {
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        // Unlike the gallery grid, which always passes "images", this row forwards its own cat to
        // openItem.
        MediaRowItem(cat, item,
            onClick = { openItem(ctx, scope, data, imgViewerList, imgViewerIndex, playerItem, cat, item) },
            onLongClick = { menuFor.value = item })
    }
}
