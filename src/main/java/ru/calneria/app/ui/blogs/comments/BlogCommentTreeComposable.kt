/*
 * Renders one blog comment and its reply branch, calling itself once for each reply it shows. The
 * comment list comes from the view model's comments flow, and finding children, counting
 * descendants, checking delete permission and deleting all go through the view model. Each node
 * keeps its own expanded and delete-confirmation flags. The caller supplies the reply count and
 * the first reply used for the collapsed preview, while an expanded node computes these values for
 * its children from the collected list.
 */
package ru.calneria.app.ui.blogs.comments

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.calneria.app.data.api.BlogCommentModel

internal val commentReplyLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Ответить", fontSize = 12.sp)
}

internal val commentDeleteLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Удалить", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
}

internal val commentDeleteConfirmLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Удалить", color = MaterialTheme.colorScheme.error)
}

internal val commentDeleteDismissLabel: @Composable (RowScope.() -> Unit) = {
    Text(text = "Отмена")
}

internal val commentDeleteDialogTitle: @Composable (() -> Unit) = { Text("Удалить комментарий?") }

internal val commentDeleteDialogText: @Composable (() -> Unit) = { Text("Будут удалены и все ответы под этим комментарием.") }

/**
 * Комментарий и его ветка. Свёрнутая ветка показывает первый ответ и кнопку с числом ответов,
 * развёрнутая — все прямые ответы со своими ветками.
 */
@Composable
fun CommentNode(
    comment: BlogCommentModel,
    depth: Int,
    vm: BlogCommentsViewModel,
    expectedReplyCount: Long,
    topReply: BlogCommentModel?,
    onReplyClick: (String) -> Unit,
) {
    // Each node collects the full list, so an expanded branch shows replies that are added or
    // removed later.
    val all by vm.comments.collectAsState()
    // Keyed on comment.id, so if a different comment is shown at this position, its branch starts
    // collapsed and any open delete dialog is closed.
    var expanded by remember(comment.id) { mutableStateOf(false) }
    var confirmDelete by remember(comment.id) { mutableStateOf(false) }
    Column(Modifier.padding(start = if (depth > 0) 16.dp else 0.dp, top = 6.dp)) {
        // The header shows the first 8 characters of the author id, plus the first 10 characters
        // of createdAt when it is present. take simply returns the whole string when it is shorter
        // than that.
        Text(
            comment.authorId.take(8) + (comment.createdAt?.let { " · " + it.take(10) } ?: ""),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(comment.body, style = MaterialTheme.typography.bodyMedium)
        Row {
            TextButton(onClick = { onReplyClick(comment.id) }, content = commentReplyLabel)
            if (vm.canDelete(comment)) TextButton(onClick = { confirmDelete = true }, content = commentDeleteLabel)
        }
        if (expanded) {
            // For each direct child, the reply count and first reply are computed from the current
            // list, and the child starts collapsed.
            vm.childrenOf(all, comment.id).forEach { child ->
                CommentNode(child, depth + 1, vm, vm.descendantCount(all, child.id), vm.childrenOf(all, child.id).firstOrNull(), onReplyClick)
            }
        } else if (expectedReplyCount > 0) {
            // The preview reply gets a count of 0 and no top reply, so it never shows a branch or
            // an expand button of its own.
            topReply?.let { CommentNode(it, depth + 1, vm, 0, null, onReplyClick) }
            // With a count of 3 and a preview reply, the node shows the preview plus an expand
            // button labelled (3). With a count of 1 and a preview reply, it shows only the
            // preview. With no preview reply, the expand button appears for any count above 0.
            if (expectedReplyCount > 1 || topReply == null) {
                TextButton(onClick = { expanded = true }) { Text("Показать ответы ($expectedReplyCount)", fontSize = 12.sp) }
            }
        }
    }
    // The dialog closes before delete is called, and it is placed after the Column so it does not
    // affect the comment's layout.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = commentDeleteDialogTitle,
            text = commentDeleteDialogText,
            confirmButton = { TextButton(onClick = { confirmDelete = false; vm.delete(comment.id) }, content = commentDeleteConfirmLabel) },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, content = commentDeleteDismissLabel) },
        )
    }
}
