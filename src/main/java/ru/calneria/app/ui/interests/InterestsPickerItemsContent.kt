/*
 * Renders one grid cell: it looks up the topic at the index, finds its selection position by topic
 * id, and shows a chip whose click toggles it.
 */
package ru.calneria.app.ui.interests

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import ru.calneria.app.data.api.InterestTopicModel

class InterestsPickerItemsContent(
    private val items: List<InterestTopicModel>,
    private val selectedIndex: Map<Int, Int>,
    private val viewModel: InterestsPickerViewModel,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val topic = items[index]
        // This is null for an unselected topic, and the chip gets it as orderIndex.
        val position = selectedIndex[topic.id]
        TopicChip(
            title = topic.titleRu,
            orderIndex = position,
            onClick = InterestsPickerToggleAction(viewModel, topic),
        )
    }
}
