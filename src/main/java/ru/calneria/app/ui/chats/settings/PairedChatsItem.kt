package ru.calneria.app.ui.chats.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import ru.calneria.app.data.api.PairedDto

/** Парные чаты. */
internal class PairedChatsItem(
    private val onSelectPaired: (String) -> Unit,
    private val paired: State<List<PairedDto>>,
    private val context: Context,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading the State here recomposes this item whenever the paired list changes.
        val pairedList = paired.value
        // For now, creating a paired chat only shows a toast.
        PairedChatsSummarySection(
            paired = pairedList,
            onSelectPaired = onSelectPaired,
            onCreatePaired = {
                context.showToast("Создание парного появится отдельно")
            },
        )
    }
}
