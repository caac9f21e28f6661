/*
 * Cancels one paid subscription on the server and then reloads the list; any exception becomes the
 * error text, and the cancelling marker is cleared however the call ends.
 */
package ru.calneria.app.ui.blogs.paid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.BlogPaidSubscriptionModel

internal class PaidSubscriptionCancel(
    private val sub: BlogPaidSubscriptionModel,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val items: MutableState<List<BlogPaidSubscriptionModel>>,
    private val blogNames: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
    private val cancellingId: MutableState<String?>,
) {
    suspend operator fun invoke() {
        try {
            ApiEndpoints.blogPaidCancel(sub.id)
            // Runs only after the cancel call succeeds, so a failed cancel leaves the list as it
            // was.
            paidSubscriptionsScreenReload(
                loading = loading,
                error = error,
                items = items,
                blogNames = blogNames,
                scope = scope,
            )
        } catch (e: Exception) {
            // An exception without a message falls back to UNKNOWN.
            error.setError(e.message ?: "UNKNOWN")
        } finally {
            cancellingId.writeCancellingId(null)
        }
    }
}
