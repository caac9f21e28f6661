/*
 * Passes each received string unchanged to the view model's updateTagsRaw method.
 */
package ru.calneria.app.ui.blogs.create

private class PlainTextModeUpdateTagsRaw(
    private val viewModel: BlogPostPlainTextViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.updateTagsRaw(p1)
    }
}
