/*
 * Callable that passes this row's id to the view model's toggleSelectForCompare.
 */
package ru.calneria.app.ui.docs.versions

internal class ToggleSelectAction(
    private val vm: DocsVersionsViewModel,
    private val row: VersionRow,
) : () -> Unit {
    override fun invoke() {
        vm.toggleSelectForCompare(row.id)
    }
}
