/*
 * Forwards each String it receives unchanged to the view model's updateTocEnabled.
 */
package ru.calneria.app.ui.blogs.editor

internal class MobileEditorTocUpdater(
    private val viewModel: MobileEditorViewModel,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        viewModel.updateTocEnabled(p0)
    }
}
