/*
 * Forwards each String it receives unchanged to the view model's toggleMark.
 */
package ru.calneria.app.ui.blogs.editor

internal class MobileEditorMarkToggler(
    private val viewModel: MobileEditorViewModel,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        viewModel.toggleMark(p0)
    }
}
