/*
 * Reads the poll form's MutableState holders at call time and sends them in one createPoll
 * request, reporting the outcome through onCreated, errState and busyState; it must be called from
 * a coroutine.
 */
package ru.calneria.app.ui.polls

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/**
 * Создаёт опрос и передаёт его id в onCreated; при ошибке выставляет текст ошибки и снимает флаг занятости.
 */
internal suspend fun submitPoll(
    opts: List<Pair<String, Boolean>>,
    channelId: String, chatId: String, postId: String, messageId: String,
    onCreated: (String) -> Unit,
    questionState: MutableState<String>,
    pollTypeState: MutableState<String>,
    anonymousState: MutableState<Boolean>,
    allowRevoteState: MutableState<Boolean>,
    maxChoicesState: MutableState<String>,
    errState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        val api = TransportManager.api
        val q = questionState.value.trim()
        val pt = pollTypeState.value
        val isAnon = anonymousState.value
        val allowRe = allowRevoteState.value
        // Для одиночного выбора — 1; для "multiple" — введённое число или 3
        val maxCh: Int = if (pt == "multiple") (maxChoicesState.value.toIntOrNull() ?: 3) else 1
        val res: JsonObject = api.createPoll(
            question = q, options = opts, pollType = pt,
            isAnonymous = isAnon, allowRevote = allowRe, maxChoices = maxCh,
            channelId = channelId, chatId = chatId, postId = postId, messageId = messageId
        )
        // A missing or null poll_id gives an empty string and counts as failure, while a
        // non-primitive value throws into the catch below.
        val pollId = res["poll_id"]?.jsonPrimitive?.contentOrNull ?: ""
        if (pollId.isNotEmpty()) {
            // Success leaves busyState unchanged.
            onCreated(pollId)
        } else {
            errState.value = "Не удалось создать"
            busyState.value = false
        }
    } catch (e: Exception) {
        // Both API and JSON errors end here, and an exception with no message shows the fallback
        // text.
        errState.value = e.message ?: "Ошибка"
        busyState.value = false
    }
}
