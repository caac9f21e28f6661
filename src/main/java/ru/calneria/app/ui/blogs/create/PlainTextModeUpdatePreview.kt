/*
 * Passes each received string unchanged to the view model's updatePreview method.
 */
package ru.calneria.app.ui.blogs.create

private class PlainTextModeUpdatePreview(
    private val viewModel: BlogPostPlainTextViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.updatePreview(p1)
    }
}
