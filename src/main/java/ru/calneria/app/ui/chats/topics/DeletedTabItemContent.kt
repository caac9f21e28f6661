/*
 * Draws one row of the deleted-topics lazy list: an optional emoji, the topic name and a restore
 * button, then a divider. Unlike the archived row, this button has no enabled flag, so every tap
 * passes the topic straight to onRestore.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.calneria.app.data.api.TopicModel

private class DeletedTabItemContent(
    private val items: List<TopicModel>,
    private val onRestore: (TopicModel) -> Unit,
) : @Composable (LazyItemScope, Int, Composer, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // The lookup throws for any index outside items, so the list must be sized from the same
        // items.
        val topic = items[index]
        
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only a non-null, non-blank emoji produces the emoji text and the 6 dp gap after it.
            topic.emoji?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.size(6.dp))
            }
            // Weight 1f stretches the name over the free width, which pins the restore button to
            // the right edge. A blank name falls back to a fixed label.
            Text(topic.name.ifBlank { "Без названия" }, modifier = Modifier.weight(1f))
            IconButton(onClick = { onRestore(topic) }) { Icon(Icons.Default.Restore, contentDescription = "Восстановить") }
        }
        HorizontalDivider()
    }
}
