package ru.calneria.app.ui.chats.broadcast

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

import ru.calneria.app.data.BroadcastEvent
import ru.calneria.app.data.BroadcastEventBus
import ru.calneria.app.data.api.ApiEndpoints

/**
 * Компактная строка охвата под постом: `👁 X здесь · Y всего`.
 *
 * Цифры обновляются:
 *   • каждые [pollIntervalMs] — запросом статистики поста;
 *   • мгновенно по [BroadcastEvent.PostPublished] для этого же поста,
 *     пришедшему через [BroadcastEventBus].
 *
 * Пока данных нет — показывается `👁 …`, после ошибки запроса — `👁 —`.
 *
 * @param sourceMessageId — `Message.id` канал-поста.
 * @param pollIntervalMs — частота polling'а. По умолчанию 30с.
 */
@Composable
fun BroadcastInlineStats(
    sourceMessageId: String,
    pollIntervalMs: Long = 30_000L,
) {
    // Keyed on sourceMessageId so switching posts resets to the loading label instead of showing
    // the old post's numbers.
    val here = remember(sourceMessageId) { mutableStateOf<Long?>(null) }
    val total = remember(sourceMessageId) { mutableStateOf<Long?>(null) }
    val failed = remember(sourceMessageId) { mutableStateOf(false) }

    // Один запрос статистики; ошибка лишь помечает строку как недоступную.
    suspend fun fetch() {
        try {
            val s = ApiEndpoints.broadcastPostStats(sourceMessageId)
            here.value = s.viewsHere
            total.value = s.viewsTotal
            failed.value = false
        } catch (e: Exception) {
            failed.value = true
        }
    }

    LaunchedEffect(sourceMessageId) {
        // Мгновенная подгрузка + бесконечный polling.
        while (true) {
            fetch()
            // fetch catches every Exception, cancellation included, so this check ends the loop
            // once the effect is cancelled.
            if (!isActive) break
            delay(pollIntervalMs)
        }
    }

    // Мгновенный re-pull по событию PostPublished того же поста.
    // Не зависит от polling-цикла: параллельно ловим событие из шины
    // и обновляем stats. Если sourceMessageId не совпал — игнор.
    LaunchedEffect(sourceMessageId) {
        // Runs alongside the polling loop and writes the same state; whichever fetch finishes last
        // wins. Events are only seen while this is composed.
        BroadcastEventBus.events.collect { event ->
            if (event is BroadcastEvent.PostPublished &&
                event.sourceMessageId == sourceMessageId) {
                fetch()
            }
        }
    }

    val here_v = here.value
    val total_v = total.value
    // Numbers take priority over the failure flag, so a failed poll after a success keeps showing
    // the last values; a dash appears only if no fetch has succeeded for this post.
    val label = when {
        here_v != null && total_v != null ->
            "👁 ${BroadcastFormat.count(here_v)} здесь · ${BroadcastFormat.count(total_v)} всего"
        failed.value -> "👁 —"
        else -> "👁 …"
    }
    Text(
        text = label,
        modifier = Modifier.padding(start = 8.dp, top = 2.dp, end = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
    )
}
