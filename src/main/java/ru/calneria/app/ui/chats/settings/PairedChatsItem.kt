/*
 * Shows the paired chats summary as a lazy list item, passing the current paired list plus a
 * select callback that receives a String and a create callback.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.calneria.app.data.api.PairedDto

/** Парные чаты. */
internal class PairedChatsItem(
    private val onSelectPaired: (String) -> Unit,
    private val paired: State<List<PairedDto>>,
    private val onCreatePaired: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading paired.value here ties recomposition to changes in the list.
        val pairedList = paired.value
        // A paired chat is attached on the bundle settings screen.
        PairedChatsSummarySection(
            paired = pairedList,
            onSelectPaired = onSelectPaired,
            onCreatePaired = onCreatePaired,
        )
    }
}
