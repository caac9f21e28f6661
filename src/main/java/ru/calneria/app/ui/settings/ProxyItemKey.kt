/*
 * Maps an index to the key function's result for the entry at that index.
 */
package ru.calneria.app.ui.settings

import ru.calneria.app.proxy.ProxyEntry

class ProxyItemKey(private val key: Function1<ProxyEntry, Any?>, private val items: List<ProxyEntry>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int) = key(items[index])
}
