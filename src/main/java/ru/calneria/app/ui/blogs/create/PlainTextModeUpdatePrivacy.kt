/*
 * Passes each received string unchanged to the view model's updatePrivacy method.
 */
package ru.calneria.app.ui.blogs.create

private class PlainTextModeUpdatePrivacy(
    private val viewModel: BlogPostPlainTextViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.updatePrivacy(p1)
    }
}
