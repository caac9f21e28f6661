/*
 * Forwards each raw String it receives unchanged to the view model's tag update.
 */
package ru.calneria.app.ui.blogs.editor

internal class MobileEditorTagsUpdater(
    private val viewModel: MobileEditorViewModel,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        viewModel.updateTagsRaw(p0)
    }
}
