/*
 * Renders the confirm-delete button: a click asks the view model to delete this topic in the chat,
 * then clears the pending confirmation topic.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ru.calneria.app.data.api.TopicModel

@Composable
internal fun TopicManagementScreenContent.DeleteButtonContent(topic: TopicModel) {
    TextButton(
        onClick = { viewModel.deleteTopic(chatId, topic.topicId); confirmDeleteTopic = null },
        content = { Text("Удалить") },
    )
}
