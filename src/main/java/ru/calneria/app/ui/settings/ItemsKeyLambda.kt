/*
 * Maps a list index to the key of items[index].
 */
package ru.calneria.app.ui.settings

internal class ItemsKeyLambda(private val key: (PushDevice) -> Any, private val items: List<PushDevice>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
