/*
 * Adapts an item-based content-type function into an index-based one by looking the item up in the
 * list.
 */
package ru.calneria.app.ui.interests

import ru.calneria.app.data.api.InterestTopicModel

class InterestsPickerItemsContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<InterestTopicModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
