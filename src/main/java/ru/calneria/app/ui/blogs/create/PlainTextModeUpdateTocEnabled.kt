/*
 * Passes each received string unchanged to the view model's updateTocEnabled method.
 */
package ru.calneria.app.ui.blogs.create

private class PlainTextModeUpdateTocEnabled(
    private val viewModel: BlogPostPlainTextViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.updateTocEnabled(p1)
    }
}
