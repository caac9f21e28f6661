package ru.calneria.app.ui.docs

// Default content type for lazy list items: none.
private object DefaultItemKey : Function1<Any?, Any?> {
    /**
     * Returns null for every item, so no item differs by type.
     */
    override fun invoke(item: Any?) = null
}
