/*
 * Passes each received string straight to the view model's toggleMark method.
 */
package ru.calneria.app.ui.blogs.create

private class PlainTextModeToggleMark(
    private val viewModel: BlogPostPlainTextViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.toggleMark(p1)
    }
}
