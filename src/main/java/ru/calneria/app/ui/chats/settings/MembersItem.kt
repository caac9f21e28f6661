/*
 * Shows the members section for a chat as a lazy list item.
 */
package ru.calneria.app.ui.chats.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.calneria.app.data.api.PairedDto

/** Участники чата. */
internal class MembersItem(
    private val chatId: String,
    private val paired: State<List<PairedDto>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading State.value inside composition makes this item recompose whenever the paired
        // list changes.
        val pairedList = paired.value
        MembersSection(chatId = chatId, paired = pairedList)
    }
}
