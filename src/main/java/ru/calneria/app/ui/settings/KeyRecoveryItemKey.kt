package ru.calneria.app.ui.settings

/**
 * Maps a list index to the key of the item at that index.
 */
class KeyRecoveryItemKey<T>(private val key: (item: T) -> Any, private val items: List<T>) : Function1<Int, Any> {
    /**
     * The index must be within items; anything else throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
