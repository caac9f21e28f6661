/*
 * Forwards each String it receives to the view model's comments-enabled update.
 */
package ru.calneria.app.ui.blogs.editor

internal class MobileEditorCommentsUpdater(
    private val viewModel: MobileEditorViewModel,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        viewModel.updateCommentsEnabled(p0)
    }
}
