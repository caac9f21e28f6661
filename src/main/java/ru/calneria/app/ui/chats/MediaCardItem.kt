/*
 * Renders one lazy-list item: a rounded card with a single media row, followed by 24 dp of
 * spacing. The row title shows the combined photo and file count, and a tap passes the chat id and
 * the "all" filter to onMediaClick.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.MediaCardItem(
    onMediaClick: (String, String) -> Unit,
    chatId: String,
    photoCount: MutableIntState,
    fileCount: MutableIntState
) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            MediaRow(
                icon = Icons.Filled.Photo,
                title = "Медиа" + if (photoCount.intValue + fileCount.intValue > 0)
                    ": ${photoCount.intValue + fileCount.intValue}+" else "",
                onClick = {
                    onMediaClick(chatId, "all")
                }
            )
        }
    }
    Spacer(modifier = Modifier.height(24.dp))
}
