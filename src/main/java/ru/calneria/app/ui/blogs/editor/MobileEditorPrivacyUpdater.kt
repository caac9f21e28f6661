/*
 * Forwards each String it receives unchanged to the view model's privacy update.
 */
package ru.calneria.app.ui.blogs.editor

internal class MobileEditorPrivacyUpdater(
    private val viewModel: MobileEditorViewModel,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        viewModel.updatePrivacy(p0)
    }
}
