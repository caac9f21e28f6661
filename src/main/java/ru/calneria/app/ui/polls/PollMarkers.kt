package ru.calneria.app.ui.polls

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Маркер опроса в тексте сообщения: [poll:<id>]. */
private val POLL_MARKER = Regex("""\[poll:([^\]]+)]""")

/** Id опросов, на которые ссылается текст сообщения, по порядку. */
fun pollIdsOf(text: String): List<String> = POLL_MARKER.findAll(text).map { it.groupValues[1] }.toList()

/** Текст сообщения без маркеров опросов: опрос показывает его карточка. */
fun withoutPollMarkers(text: String): String = text.replace(POLL_MARKER, "").trim()

/** Карточки опросов сообщения, по одной на маркер; без маркеров ничего не рисует. */
@Composable
fun MessagePolls(text: String, modifier: Modifier = Modifier) {
    pollIdsOf(text).forEach { PollCard(it, modifier) }
}
