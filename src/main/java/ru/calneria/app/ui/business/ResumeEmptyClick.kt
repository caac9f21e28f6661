/*
 * Click handler that does nothing, shared as one object instance.
 */
package ru.calneria.app.ui.business

internal object ResumeEmptyClick : () -> Unit {
    override fun invoke() = Unit
}
