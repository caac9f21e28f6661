/*
 * Callable that binds a row so onOpenRollback receives its id without arguments.
 */
package ru.calneria.app.ui.docs.versions

internal class RollbackAction(
    private val onOpenRollback: (String) -> Unit,
    private val row: VersionRow,
) : () -> Unit {
    override fun invoke() {
        onOpenRollback(row.id)
    }
}
