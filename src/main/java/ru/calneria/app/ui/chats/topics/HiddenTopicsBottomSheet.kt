/*
 * Shows the user's hidden chat topics in a fully expanded modal bottom sheet, with a placeholder
 * when there are none. Each row shows an optional emoji, the name, the mentions since hiding and a
 * button that passes that entry to onUnhide. The sheet keeps no state of its own, so a row
 * disappears only when the caller supplies a new list. The private helper turns the mention count
 * into a Russian phrase with the correct plural form.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.calneria.app.data.api.HiddenTopicEntry

/**
 * Bottom-sheet со списком тем, скрытых пользователем в чате.
 * Сам экран ничего не загружает и не сохраняет — возврат темы
 * делегируется в [onUnhide].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HiddenTopicsBottomSheet(
    items: List<HiddenTopicEntry>,
    onDismiss: () -> Unit,
    onUnhide: (HiddenTopicEntry) -> Unit,
) {
    // Because of skipPartiallyExpanded the sheet opens at full height. A swipe down or a tap
    // outside only calls onDismiss, so the caller must stop composing the sheet to close it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(
                text = "Скрытые темы",
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(Modifier.height(8.dp))

            // For an empty list a centered message replaces the LazyColumn, so the sheet never
            // shows just a header.
            if (items.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Нет скрытых тем",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Keying by topicId keeps each row's identity when the list changes.
                    // LazyColumn needs the keys to be unique, so a repeated topicId here fails at
                    // runtime.
                    items(items, key = { it.topicId }) { entry ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // A null or blank emoji is skipped entirely, so no empty slot with its
                            // 8 dp spacing is drawn.
                            if (!entry.emoji.isNullOrBlank()) {
                                Text(
                                    text = entry.emoji,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            // weight(1f) gives the text column all the remaining width, which
                            // keeps the button pinned to the end.
                            Column(modifier = Modifier.weight(1f).padding(end = 4.dp)) {
                                Text(
                                    text = entry.name.ifBlank { "Без названия" },
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Text(
                                    text = pluralizeMentions(entry.mentionCountSinceHide),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                            TextButton(onClick = { onUnhide(entry) }) {
                                Text("Вернуть")
                            }
                        }
                        HorizontalDivider()
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Picks the Russian plural form from the last one or two digits. For example 1 and 21 take the
 * first form, 2 and 34 the second, and 5, 11 and 12 the third.
 */
private fun pluralizeMentions(n: Long): String = when {
    n == 0L -> "Без упоминаний"
    // 11 is excluded here because 11 % 10 is 1 but it still takes the plural form, so it falls
    // through to else.
    n % 10 == 1L && n % 100 != 11L -> "$n упоминание"
    // 12 fails the range check because 12 % 100 is 12, while 22 passes because 22 % 100 is at
    // least 20. A negative n has a negative remainder, so it always ends in else.
    n % 10 in 2..4 && (n % 100 < 10 || n % 100 >= 20) -> "$n упоминания"
    else -> "$n упоминаний"
}
