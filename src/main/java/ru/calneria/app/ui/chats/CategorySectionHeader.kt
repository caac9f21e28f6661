/*
 * Renders a category section header in a lazy list. Its up/down buttons move that category within
 * the shared order state, using the given coroutine scope.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Заголовок секции категории: название, количество элементов и кнопки
 * перемещения категории вверх/вниз в общем порядке.
 */
@Composable
internal fun LazyItemScope.CategorySectionHeader(
    title: String,
    items: List<MediaItem>,
    idx: Int,
    order: MutableState<List<String>>,
    cat: String,
    scope: CoroutineScope,
) {
    // Up is enabled except for the first category and down except for the last. For example, with
    // 3 entries in order, idx 0 disables up and idx 2 disables down. Each move passes cat with -1
    // or +1.
    SectionHeader(
        title                 = title,
        count                 = items.size,
        canUp                 = idx > 0,
        canDown               = idx < order.value.size - 1,
        onUp                  = { moveMediaCategory(order, scope, cat, -1) },
        onDown                = { moveMediaCategory(order, scope, cat, +1) },
    )
}
