/*
 * Turns a per-item key function into an index-based one by looking up items[i].
 */
package ru.calneria.app.ui.blogs.settings

class BansKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
