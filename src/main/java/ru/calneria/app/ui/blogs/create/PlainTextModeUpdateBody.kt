/*
 * Passes each received string unchanged to the view model's updateBody method.
 */
package ru.calneria.app.ui.blogs.create

private class PlainTextModeUpdateBody(
    private val viewModel: BlogPostPlainTextViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.updateBody(p1)
    }
}
