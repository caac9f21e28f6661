/*
 * Draws one row of the archived-topics lazy list. The topic at the given index is shown as an
 * optional emoji, its name and an unarchive button, followed by a divider. A tap hands that topic
 * to onUnarchive, but only while canUnarchive is true.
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
import androidx.compose.material.icons.filled.Archive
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

private class ArchivedTabItemContent(
    private val items: List<TopicModel>,
    private val onUnarchive: (TopicModel) -> Unit,
    private val canUnarchive: Boolean,
) : @Composable (LazyItemScope, Int, Composer, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // The index must lie within items, so the list using this content has to have items.size
        // entries, or this lookup throws.
        val topic = items[index]
        
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null or blank emoji drops both the emoji and its 6 dp spacer, so the name starts
            // right at the row padding.
            topic.emoji?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.bodyLarge)
                Spacer(Modifier.size(6.dp))
            }
            // Weight 1f gives the name all leftover width, which keeps the button at the end of
            // the row. A blank name shows a fixed placeholder.
            Text(topic.name.ifBlank { "Без названия" }, modifier = Modifier.weight(1f))
            // With canUnarchive false the button is disabled, so this row never calls onUnarchive.
            IconButton(onClick = { onUnarchive(topic) }, enabled = canUnarchive) { Icon(Icons.Default.Archive, contentDescription = "Разархивировать") }
        }
        HorizontalDivider()
    }
}
