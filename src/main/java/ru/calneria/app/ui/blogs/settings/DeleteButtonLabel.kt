/*
 * Label for the blog-delete button. Because deleting.value is read during composition, the text
 * switches to an in-progress message whenever deleting becomes true.
 */
package ru.calneria.app.ui.blogs.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class DeleteButtonLabel(
    private val deleting: State<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (deleting.value) {
                "Удаление…"
            } else {
                "Удалить блог"
            },
        )
    }
}
