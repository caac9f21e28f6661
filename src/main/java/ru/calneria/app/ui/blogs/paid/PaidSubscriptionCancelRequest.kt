/*
 * Click handler that stores its subscription in confirmCancelFor to ask for confirmation; it makes
 * no server call itself.
 */
package ru.calneria.app.ui.blogs.paid

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.BlogPaidSubscriptionModel

internal class PaidSubscriptionCancelRequest(
    private val sub: BlogPaidSubscriptionModel,
    private val confirmCancelFor: MutableState<BlogPaidSubscriptionModel?>,
) : () -> Unit {
    override fun invoke() {
        setConfirmCancelFor(confirmCancelFor, sub)
    }
}
