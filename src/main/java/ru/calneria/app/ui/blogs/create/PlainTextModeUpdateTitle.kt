/*
 * Passes each received string unchanged to the view model's updateTitle method.
 */
package ru.calneria.app.ui.blogs.create

private class PlainTextModeUpdateTitle(
    private val viewModel: BlogPostPlainTextViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.updateTitle(p1)
    }
}
