package ru.calneria.app.ui.docs

import androidx.compose.runtime.Composable

// Draws the comment card again with the same arguments when its scope recomposes.
fun CommentCardRecompose(
    comment: DocComment,
    interactive: Boolean,
    expandedThread: Boolean,
    replies: List<DocComment>,
    onToggleThread: () -> Unit,
    onReply: () -> Unit,
    onResolve: () -> Unit,
    onReopen: () -> Unit,
    onDelete: () -> Unit,
    onResolveReply: (String) -> Unit,
    onReopenReply: (String) -> Unit,
    onDeleteReply: (String) -> Unit,
): @Composable () -> Unit = {
    CommentCard(
        comment,
        interactive,
        expandedThread,
        replies,
        onToggleThread,
        onReply,
        onResolve,
        onReopen,
        onDelete,
        onResolveReply,
        onReopenReply,
        onDeleteReply,
    )
}
