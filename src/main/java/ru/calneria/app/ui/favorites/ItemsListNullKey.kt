/*
 * Index-based key function that returns null for every index.
 */
package ru.calneria.app.ui.favorites

private object ItemsListNullKey : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
