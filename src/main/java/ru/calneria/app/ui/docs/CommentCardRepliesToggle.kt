package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the button that shows or hides the replies of a comment.
internal fun CommentCardRepliesToggle(c: DocComment, expandedThread: Boolean): @Composable RowScope.() -> Unit = {
    Text(
        c.repliesCount.toString() + " " + pluralReplies(c.repliesCount) + " " +
            (if (expandedThread) "\u25b4" else "\u25be")
    )
}
