/*
 * Renders a lazy-list section header whose text shows the given active count against a fixed 5.
 */
package ru.calneria.app.ui.chats.paired

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PairedChatsHeaderItem(
    private val activeCount: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SectionHeader("Парные чаты ($activeCount/5 активных)")
    }
}
