package ru.calneria.app.ui.chats

/** Возвращает null для любого элемента списка. */
internal object NullItemLambda : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item gets the same null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
