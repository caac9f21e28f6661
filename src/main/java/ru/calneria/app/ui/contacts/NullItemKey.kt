package ru.calneria.app.ui.contacts

// Default content type: every item maps to null.
object NullItemKey : Function1<Any?, Nothing?> {
    /**
     * The return type Nothing? allows only null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
