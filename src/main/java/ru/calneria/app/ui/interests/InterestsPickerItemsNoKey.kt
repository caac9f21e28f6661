/*
 * A key function that returns null for every item it receives.
 */
package ru.calneria.app.ui.interests

object InterestsPickerItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
