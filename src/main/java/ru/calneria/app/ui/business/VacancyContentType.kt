package ru.calneria.app.ui.business

// Maps a list index to the content type of the item at that index.
private class VacancyContentType<T>(val contentType: (T) -> Any?, val items: List<T>): (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException. The content type may be null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
