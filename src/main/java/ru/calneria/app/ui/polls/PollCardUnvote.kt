package ru.calneria.app.ui.polls

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.PollState
import ru.calneria.app.transport.TransportManager

/**
 * Отменяет голос и перерисовывает карточку.
 *
 * @param poll состояние опроса
 * @param pollId id опроса для перезагрузки
 * @param pollState состояние опроса
 * @param error ошибка
 * @param loading загрузка
 */
internal suspend fun pollCardUnvote(
    poll: PollState,
    pollId: String,
    pollState: MutableState<PollState?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val api = TransportManager.api
        api.unvotePoll(poll.id)
        // Reached only if unvotePoll returns; on an exception the card is not reloaded and only
        // the error message is shown.
        pollCardReload(pollId, pollState, error, loading)
    } catch (exc: Exception) {
        setPollCardError(error, exc.message)
    }
}
