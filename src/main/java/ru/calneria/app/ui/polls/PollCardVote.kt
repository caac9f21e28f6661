package ru.calneria.app.ui.polls

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.PollOption
import ru.calneria.app.data.api.PollState
import ru.calneria.app.transport.TransportManager

/**
 * Отдаёт голос за выбранный вариант и перерисовывает карточку.
 *
 * @param poll состояние опроса
 * @param option выбранный вариант
 * @param pollId id опроса для перезагрузки
 * @param pollState состояние опроса
 * @param error ошибка
 * @param loading загрузка
 */
internal suspend fun pollCardVote(
    poll: PollState,
    option: PollOption,
    pollId: String,
    pollState: MutableState<PollState?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val api = TransportManager.api
        api.votePoll(poll.id, listOf(option.id))
        // Reload runs only after votePoll returns; if it throws, the card keeps its old state and
        // only the error message is set.
        pollCardReload(pollId, pollState, error, loading)
    } catch (exc: Exception) {
        setPollCardError(error, exc.message)
    }
}
