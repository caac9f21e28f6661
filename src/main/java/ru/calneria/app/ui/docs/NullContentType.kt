package ru.calneria.app.ui.docs

// Content type for list items that have none.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
