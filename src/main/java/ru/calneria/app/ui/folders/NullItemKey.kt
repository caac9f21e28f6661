package ru.calneria.app.ui.folders

// contentType по умолчанию для элементов списка — всегда null.
private object NullItemKey : (Any) -> Any? {
    /**
     * Ignores the item, so every element shares one content type.
     */
    override fun invoke(p1: Any): Any? = null
}
