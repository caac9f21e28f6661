package ru.calneria.app.ui.business.requests

// Default key for lazy items: no explicit key.
object EmployeeNoKey : (Any?) -> Nothing? {
    /**
     * A null key makes the lazy list key items by position.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
