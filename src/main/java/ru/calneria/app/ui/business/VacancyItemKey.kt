package ru.calneria.app.ui.business

// Maps a list index to the key of the item at that index.
private class VacancyItemKey<T>(val key: (T) -> Any, val items: List<T>): (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException. Uniqueness depends on the key
     * function.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
