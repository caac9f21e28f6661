/*
 * Callable that binds a row so onOpenPreview receives its id without arguments.
 */
package ru.calneria.app.ui.docs.versions

internal class PreviewAction(
    private val onOpenPreview: (String) -> Unit,
    private val row: VersionRow,
) : () -> Unit {
    override fun invoke() {
        onOpenPreview(row.id)
    }
}
