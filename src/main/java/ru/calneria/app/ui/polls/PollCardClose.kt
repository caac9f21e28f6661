package ru.calneria.app.ui.polls

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.PollState
import ru.calneria.app.transport.TransportManager

/**
 * Закрывает опрос и перерисовывает карточку.
 *
 * @param poll состояние опроса
 * @param pollId id опроса для перезагрузки
 * @param pollState состояние опроса
 * @param error ошибка
 * @param loading загрузка
 */
internal suspend fun pollCardClose(
    poll: PollState,
    pollId: String,
    pollState: MutableState<PollState?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val api = TransportManager.api
        api.closePoll(poll.id)
        pollCardReload(pollId, pollState, error, loading)
    } catch (exc: Exception) {
        // Catches any Exception from closePoll, or from the reload if it throws; the message may
        // be null and is passed on unchanged.
        setPollCardError(error, exc.message)
    }
}
