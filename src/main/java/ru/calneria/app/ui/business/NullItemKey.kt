/*
 * Key function that returns null for every item, whatever it is.
 */
package ru.calneria.app.ui.business

class NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
