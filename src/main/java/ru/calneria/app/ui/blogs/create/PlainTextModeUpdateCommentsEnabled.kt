/*
 * Passes each received string unchanged to the view model's updateCommentsEnabled method.
 */
package ru.calneria.app.ui.blogs.create

private class PlainTextModeUpdateCommentsEnabled(
    private val viewModel: BlogPostPlainTextViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.updateCommentsEnabled(p1)
    }
}
