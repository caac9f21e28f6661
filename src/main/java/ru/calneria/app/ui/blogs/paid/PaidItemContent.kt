/*
 * Renders one lazy-list row as a PaidSubscriptionCard, pulling the row's blog name and cancelling
 * flag from state shared with the rest of the screen.
 */
package ru.calneria.app.ui.blogs.paid

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ru.calneria.app.data.api.BlogPaidSubscriptionModel

class PaidItemContent(
    private val items: List<BlogPaidSubscriptionModel>,
    private val blogNames: SnapshotStateMap<String, String>,
    private val cancellingId: MutableState<String?>,
    private val confirmCancelFor: MutableState<BlogPaidSubscriptionModel?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sub = items[index]
        // Null when no name is stored for this blog id yet.
        val blogName = blogNames[sub.blogId]
        val isCancelling = cancellingId.readCancellingId() == sub.id
        // Kept across recompositions until sub changes; a click only marks sub for confirmation
        // and does not cancel it.
        val onCancelClick = remember(sub) {
            PaidSubscriptionCancelRequest(sub, confirmCancelFor)
        }
        PaidSubscriptionCard(
            sub = sub,
            blogName = blogName,
            isCancelling = isCancelling,
            onCancelClick = onCancelClick,
        )
    }
}
