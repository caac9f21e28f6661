/*
 * Shared no-op callback object, usable wherever a () -> Unit is expected.
 */
package ru.calneria.app.ui.business

object ModerationEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
