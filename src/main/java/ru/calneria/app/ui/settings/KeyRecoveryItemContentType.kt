package ru.calneria.app.ui.settings

/**
 * Maps a list index to the content type of the item at that index.
 */
class KeyRecoveryItemContentType<T>(private val contentType: (item: T) -> Any?, private val items: List<T>) :
    Function1<Int, Any?> {
    /**
     * Reads the list given at construction, so it must be the list being shown.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
