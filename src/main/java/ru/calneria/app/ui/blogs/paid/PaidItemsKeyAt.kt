/*
 * Turns a per-item key function into an index-based one; the index must be within items.
 */
package ru.calneria.app.ui.blogs.paid

import ru.calneria.app.data.api.BlogPaidSubscriptionModel

class PaidItemsKeyAt(
    private val key: (BlogPaidSubscriptionModel) -> Any,
    private val items: List<BlogPaidSubscriptionModel>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
