package ru.calneria.app.ui.folders

import ru.calneria.app.data.repository.Folder

private class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Folder>
) : (Int) -> Any? {
    /**
     * Maps an index to its item's key; index must lie inside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
