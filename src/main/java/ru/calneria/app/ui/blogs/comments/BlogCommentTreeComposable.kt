package ru.calneria.app.ui.blogs.comments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Same 12sp as the delete label, so both row actions match in size.
 */
internal val commentReplyLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Ответить", fontSize = 12.sp)
}

internal val commentDeleteLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Удалить", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
}

/**
 * Unlike the row action, this keeps the dialog button's default text size but reuses the error
 * color.
 */
internal val commentDeleteConfirmLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Удалить", color = MaterialTheme.colorScheme.error)
}

internal val commentDeleteDismissLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Отмена")
}

internal val commentDeleteDialogTitle: @Composable (() -> Unit) = { Text("Удалить комментарий?") }

internal val commentDeleteDialogText: @Composable (() -> Unit) = { Text("Будут удалены и все ответы под этим комментарием.") }
