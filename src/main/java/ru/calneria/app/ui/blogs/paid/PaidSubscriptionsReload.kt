/*
 * Wraps paidSubscriptionsScreenReload as a suspend callable that holds the screen's loading,
 * error, items, blog-name and scope state, so callers can reload without passing that state again.
 */
package ru.calneria.app.ui.blogs.paid

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import ru.calneria.app.data.api.BlogPaidSubscriptionModel

internal class PaidSubscriptionsReload(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val items: MutableState<List<BlogPaidSubscriptionModel>>,
    private val blogNames: SnapshotStateMap<String, String>,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke() {
        paidSubscriptionsScreenReload(loading, error, items, blogNames, scope)
    }
}
