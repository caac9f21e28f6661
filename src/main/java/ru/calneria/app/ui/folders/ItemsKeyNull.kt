package ru.calneria.app.ui.folders

/** The default `contentType = { null }` lambda for lazy `items` (no content type for any item). */
internal object ItemsKeyNull : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(p1: Any?): Any? = null
}
