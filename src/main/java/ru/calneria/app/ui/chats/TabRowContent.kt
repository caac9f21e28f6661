/*
 * Emits one Tab per title, marks the tab whose position equals the shared selected index, and
 * writes that index back on click. tab and setTab read and write that shared int state.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class TabRowContent(
    private val tabs: List<String>,
    private val selectedTab: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        tabs.forEachIndexed { index, title ->
            val selected = tab(selectedTab) == index
            // remember keyed on index keeps the same click lambda across recompositions.
            val onClick = remember(index) { { setTab(selectedTab, index) } }
        Tab(
                selected = selected,
                onClick = onClick,
                text = { TabTitle(title)() },
            )
        }
    }
}

internal fun tab(state: MutableIntState) = state.intValue
internal fun setTab(state: MutableIntState, index: Int) { state.intValue = index }
