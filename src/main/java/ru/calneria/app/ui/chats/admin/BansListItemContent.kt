/*
 * Draws one row of the ban list. It takes the BanEntry at the given index and shows BanEntryCard
 * inside a card with rounded corners.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.BanEntry

class BansListItemContent(
    private val items: List<BanEntry>,
    private val vm: SanctionsListViewModel,
    private val scope: CoroutineScope,
    private val snackbarHost: SnackbarHostState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ban = items[index]
        Card(shape = RoundedCornerShape(12.dp)) {
            // The qualified this selects the class's scope field, because the LazyItemScope
            // parameter named scope shadows it here.
            BanEntryCard(ban, vm, this@BansListItemContent.scope, snackbarHost)
        }
    }
}
