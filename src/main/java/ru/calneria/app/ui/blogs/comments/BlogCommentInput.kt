package ru.calneria.app.ui.blogs.comments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits button content slots. One top-level instance is shared by every call
 * site.
 */
internal val commentInputCancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Отмена",
        style = MaterialTheme.typography.labelSmall,
    )
}

internal val commentInputPlaceholder: @Composable (() -> Unit) = { Text("Написать комментарий…") }
