/*
 * Maps a list index to the key computed for that item.
 */
package ru.calneria.app.ui.chats.admin

class BansListKeyLambda(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
