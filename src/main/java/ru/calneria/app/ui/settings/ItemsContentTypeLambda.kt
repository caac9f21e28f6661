/*
 * Turns a per-device contentType function into an index-based one by looking up items[index].
 */
package ru.calneria.app.ui.settings

internal class ItemsContentTypeLambda(private val contentType: (PushDevice) -> Any?, private val items: List<PushDevice>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
