/*
 * Adapts a per-item content-type function to index lookup by reading the item at the given
 * position.
 */
package ru.calneria.app.ui.blogs.paid

import ru.calneria.app.data.api.BlogPaidSubscriptionModel

class PaidItemsContentTypeAt(
    private val contentType: (BlogPaidSubscriptionModel) -> Any?,
    private val items: List<BlogPaidSubscriptionModel>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
