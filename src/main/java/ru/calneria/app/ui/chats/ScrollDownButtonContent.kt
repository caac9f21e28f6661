/*
 * Draws a small floating button that scrolls the chat list back to its first item, and only while
 * the showScrollDown state is true. The composable reads that state through readShowScrollDown, so
 * a change to it recomposes this content and adds or removes the button.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollDownButtonContent(
    private val showScrollDown: State<Boolean>,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) {
    @Composable
    operator fun invoke() {
        if (readShowScrollDown(showScrollDown)) {
            SmallFloatingActionButton(
                onClick = {
                    scope.launch {
                        // Index 0 is the first item of the list. The animation runs in the given
                        // scope, not during composition.
                        listState.animateScrollToItem(0)
                    }
                },
                modifier = Modifier.padding(bottom = 64.dp),
                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                content = ComposableSingletonsChatScreenKt.lambda22
            )
        }
    }
}

internal fun readShowScrollDown(showScrollDown: State<Boolean>): Boolean = showScrollDown.value
