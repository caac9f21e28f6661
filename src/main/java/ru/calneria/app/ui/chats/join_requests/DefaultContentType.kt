package ru.calneria.app.ui.chats.join_requests

// Default content type for list items: none.
internal object DefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
