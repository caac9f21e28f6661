/*
 * Renders a horizontally scrolling strip of chips that filters a chat by topic, followed by action
 * chips for creating topics, management and hidden topics. TopicsStripComponent splits the topics
 * into four disjoint groups, decides which chip is selected and maps clicks to onSelectTopic. It
 * sends null for the system topic, which is the same value it reads back as "General selected".
 * Each topic chip is drawn by TopicFilterChip, which takes its accent from parseColor and falls
 * back to the theme primary. Topics whose state is neither "active" nor "closed", and closed
 * system topics, are never shown.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.calneria.app.data.api.HiddenTopicEntry
import ru.calneria.app.data.api.TopicModel

/**
 * Topics strip чата.
 *
 * Порядок: [General] → [📌 pinned by order]
 * → [regular by last_activity_at desc] → [🔒 closed]. CREATE-TOPIC
 * chip видим только если [canCreate]. HIDDEN-TOPICS chip = 🗂 «Скрытые (N)».
 */
@Composable
fun TopicsStripComponent(
    topics: List<TopicModel>,
    hiddenTopics: List<HiddenTopicEntry>,
    currentTopicId: String?,
    canCreate: Boolean,
    onSelectTopic: (topicId: String?) -> Unit,
    onCreateTopic: () -> Unit,
    onOpenManagement: () -> Unit,
    onOpenHidden: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val system = topics.filter { it.isSystem && it.state == "active" }
    // Pinned topics with a null pinOrder are sorted after every numbered one via Int.MAX_VALUE,
    // and stable sorting keeps input order among ties.
    val userPinned = topics
        .filter { !it.isSystem && it.isPinned && it.state == "active" }
        .sortedBy { it.pinOrder ?: Int.MAX_VALUE }
    // Newest first, using createdAt when lastActivityAt is null, so a topic with no activity ranks
    // by its creation time.
    val userRegular = topics
        .filter { !it.isSystem && !it.isPinned && it.state == "active" }
        .sortedByDescending { it.lastActivityAt ?: it.createdAt }
    val closed = topics.filter { !it.isSystem && it.state == "closed" }
        .sortedByDescending { it.lastActivityAt ?: it.createdAt }

    // The four filters are mutually exclusive, so each topic lands in at most one group and the
    // topicId keys stay unique as long as the input ids are.
    val ordered = buildList {
        addAll(system)
        addAll(userPinned)
        addAll(userRegular)
        addAll(closed)
    }

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 4.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // LazyRow rejects duplicate keys, so two topics sharing a topicId, or a topicId
                // equal to one of the fixed "__create__", "__manage__" or "__hidden__" keys, would
                // break the list.
                items(ordered.size, key = { ordered[it].topicId }) { idx ->
                    val topic = ordered[idx]
                    // With currentTopicId null, every active system topic is marked selected, not
                    // just the first.
                    val isSelectedTopic = if (currentTopicId == null && topic.isSystem) {
                        // General shows Selected if nothing else explicitly.
                        true
                    } else {
                        currentTopicId == topic.topicId
                    }
                    // Keyed on topic and onSelectTopic, so the click lambda is rebuilt only when
                    // either changes.
                    val handleClick = remember(topic, onSelectTopic) {
                        {
                            // The system topic selects null rather than its own id, matching the
                            // null check used above for its selected state.
                            if (topic.isSystem) {
                                onSelectTopic(null)
                            } else {
                                onSelectTopic(topic.topicId)
                            }
                        }
                    }
                    TopicFilterChip(
                        topic = topic,
                        selected = isSelectedTopic,
                        onClick = handleClick,
                    )
                }

                // The management chip below is always shown, but the create chip only when
                // canCreate is true.
                if (canCreate) {
                    item(key = "__create__") {
                        FilterChip(
                            selected = false,
                            onClick = onCreateTopic,
                            label = { Text("+ Тема") },
                            leadingIcon = {},
                        )
                    }
                }

                item(key = "__manage__") {
                    FilterChip(
                        selected = false,
                        onClick = onOpenManagement,
                        label = { Text("Управление") },
                        leadingIcon = {},
                    )
                }

                if (hiddenTopics.isNotEmpty()) {
                    item(key = "__hidden__") {
                        // N is the sum of mentions since hiding; falls back to
                        // the number of hidden topics when that sum is zero.
                        val mentionsCount = hiddenTopics.sumOf { it.mentionCountSinceHide }
                        // For example, hidden entries with mention counts 3 and 0 give "(3)",
                        // while counts 0 and 0 give "(2)".
                        val label = if (mentionsCount > 0) {
                            "🗂 Скрытые ($mentionsCount)"
                        } else {
                            "🗂 Скрытые (${hiddenTopics.size})"
                        }
                        FilterChip(
                            selected = false,
                            onClick = onOpenHidden,
                            label = { Text(label) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                                labelColor = MaterialTheme.colorScheme.onTertiaryContainer,
                            ),
                        )
                    }
                }
            }

            HorizontalDivider()
        }
    }
}

@Composable
internal fun TopicFilterChip(
    topic: TopicModel,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val parsedColor = parseColor(topic.color)
    val chipColor = parsedColor ?: MaterialTheme.colorScheme.primary

    // The system branch comes first, so the system chip keeps the surfaceVariant container whether
    // or not it is selected. A selected ordinary topic gets its own color at 18% alpha.
    val cdc = when {
        topic.isSystem -> FilterChipDefaults.filterChipColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
            labelColor = MaterialTheme.colorScheme.onSurfaceVariant,
            selectedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
        )
        selected -> FilterChipDefaults.filterChipColors(
            selectedContainerColor = chipColor.copy(alpha = 0.18f),
            selectedLabelColor = MaterialTheme.colorScheme.onSurface,
        )
        else -> FilterChipDefaults.filterChipColors()
    }

    // Selected chips get a 2 dp border, in the topic color, or in outline for the system topic.
    val border = FilterChipDefaults.filterChipBorder(
        enabled = true,
        selected = selected,
        selectedBorderWidth = 2.dp,
        selectedBorderColor = if (topic.isSystem) {
            MaterialTheme.colorScheme.outline
        } else {
            chipColor
        },
    )

    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Markers appear in a fixed order: closed, then pinned, then unhidable, then the
                // topic emoji. The last two are suppressed for the system topic.
                if (topic.state == "closed") {
                    Text(
                        "🔒",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (topic.isPinned && !topic.isSystem) {
                    Text(
                        "📌",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (topic.isUnhidable && !topic.isSystem) {
                    Text(
                        "🔥",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                topic.emoji?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium)
                }
                // A blank name falls back to «Общая» for the system topic and «Без названия»
                // otherwise, so the chip never has an empty label.
                val textLabel = topic.name.ifBlank {
                    if (topic.isSystem) "Общая" else "Без названия"
                }
                Text(
                    text = textLabel,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                )
            }
        },
        colors = cdc,
        border = border,
    )
}

/**
 * Returns null for null, blank, wrongly sized or non-hex input, letting callers fall back to a
 * theme color.
 */
internal fun parseColor(hex: String?): Color? {
    if (hex.isNullOrBlank()) return null
    // Surrounding whitespace and one leading "#" are stripped before the length check.
    val cleaned = hex.trim().removePrefix("#")
    return try {
        when (cleaned.length) {
            // Six digits are read as RRGGBB with full opacity OR'd in, e.g. "#3366CC" gives
            // 0x3366CC or 0xFF000000 = 0xFF3366CC.
            6 -> Color(cleaned.toLong(16) or 0xFF000000)
            // Eight digits are taken as AARRGGBB as written.
            8 -> Color(cleaned.toLong(16))
            else -> null
        }
    } catch (_: Exception) {
        // A non-hex digit makes toLong throw NumberFormatException, which lands here as null.
        null
    }
}
