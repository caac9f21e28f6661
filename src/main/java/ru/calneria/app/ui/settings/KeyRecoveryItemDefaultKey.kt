package ru.calneria.app.ui.settings

/**
 * Default content type of a list item: none.
 */
object KeyRecoveryItemDefaultKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
