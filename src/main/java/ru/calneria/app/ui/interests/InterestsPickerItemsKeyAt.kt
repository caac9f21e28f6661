/*
 * Turns an item-based key function into an index-based one; an out-of-range index throws in the
 * list lookup.
 */
package ru.calneria.app.ui.interests

import ru.calneria.app.data.api.InterestTopicModel

class InterestsPickerItemsKeyAt(
    private val key: (Any) -> Any,
    private val items: List<InterestTopicModel>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
