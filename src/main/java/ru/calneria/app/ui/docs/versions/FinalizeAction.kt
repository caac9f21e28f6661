/*
 * Callable that asks the view model to finalize this row's version of the document docId.
 */
package ru.calneria.app.ui.docs.versions

internal class FinalizeAction(
    private val vm: DocsVersionsViewModel,
    private val docId: String,
    private val row: VersionRow,
) : () -> Unit {
    override fun invoke() {
        vm.finalizeVersion(docId, row.id)
    }
}
