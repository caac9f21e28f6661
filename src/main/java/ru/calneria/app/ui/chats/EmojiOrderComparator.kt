package ru.calneria.app.ui.chats

/**
 * Comparator для отображения reactions по `order` полю.
 */
internal class EmojiOrderComparator : Comparator<AllowedEmoji> {
    /**
     * Ascending by order; equal values return 0, leaving ties to the sort.
     */
    override fun compare(a: AllowedEmoji, b: AllowedEmoji): Int =
        compareValues(a.displayOrder, b.displayOrder)
}
