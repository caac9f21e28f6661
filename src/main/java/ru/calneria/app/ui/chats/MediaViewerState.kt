package ru.calneria.app.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Что делает касание элемента в сетке галереи: открывает его или отмечает. */
enum class MediaInputMode { Open, Select }

/** Элементы, которые листает просмотрщик галереи, и отмеченные среди них. */
data class MediaViewerState(val items: List<MediaItem> = emptyList(), val selectedIds: Set<String> = emptySet())

/** Касание элемента галереи: в режиме отметки переключает отметку, иначе открывает просмотрщик на нём. */
internal fun handleMediaItemClick(
    item: MediaItem,
    context: Context,
    scope: CoroutineScope,
    inputMode: MutableState<MediaInputMode>,
    viewerState: MutableState<MediaViewerState>,
    fullscreenIndex: MutableIntState,
    showViewer: MutableState<Boolean>,
) {
    val state = viewerState.value
    if (inputMode.value == MediaInputMode.Select) {
        val ids = state.selectedIds
        viewerState.value = state.copy(selectedIds = if (item.id in ids) ids - item.id else ids + item.id)
    } else {
        fullscreenIndex.intValue = state.items.indexOfFirst { it.id == item.id }.coerceAtLeast(0)
        showViewer.value = true
    }
}
