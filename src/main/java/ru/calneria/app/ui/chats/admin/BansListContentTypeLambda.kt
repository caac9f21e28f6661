/*
 * Maps a list index to its item's content type via contentType.
 */
package ru.calneria.app.ui.chats.admin

class BansListContentTypeLambda(
    val contentType: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
