/*
 * Builds one lazy-list row as a full-width rounded Card for the resume at a given index. A long
 * click records that resume's id in showDeleteDialog for the delete dialog, and a plain click does
 * nothing.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ResumeListItem(
    private val items: List<ResumeItem>,
    private val showDeleteDialog: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val resume = items[index]
        val shape = RoundedCornerShape(12.dp)
        val modifier = Modifier.fillMaxWidth()
        // Keyed on resume so the same handler instance is reused across recompositions until the
        // row's resume changes.
        val onLongClick = remember(resume) { ResumeDeleteRequest(resume, showDeleteDialog) }
        Card(
            modifier = modifier.combinedClickable(onLongClick = onLongClick, onClick = ResumeEmptyClick),
            shape = shape,
            content = { ResumeCardContent(resume)(this) },
        )
    }
}
