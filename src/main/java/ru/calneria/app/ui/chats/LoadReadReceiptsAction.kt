/*
 * Given a message id, launches a coroutine in the supplied scope that fetches read receipts and
 * publishes them into two Compose states.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.ReadReceiptEntry

/** Сначала грузит подробный список прочитавших, затем открывает диалог. */
internal class LoadReadReceiptsAction(
    private val scope: CoroutineScope,
    private val readReceiptsList: MutableState<List<ReadReceiptEntry>>,
    private val readReceiptsForMessage: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(mid: String) {
        scope.launch {
            val list = withContext(Dispatchers.IO) { ApiEndpoints.getReadReceipts(mid) }
            readReceiptsList.value = list
            // The id is written after the list so a dialog keyed on it opens with fresh data; if
            // the fetch throws, neither state changes.
            readReceiptsForMessage.value = mid
        }
    }
}
