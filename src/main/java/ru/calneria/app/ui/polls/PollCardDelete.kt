package ru.calneria.app.ui.polls

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.PollState
import ru.calneria.app.transport.TransportManager

/**
 * Удаляет опрос и сбрасывает состояние карточки.
 *
 * @param poll состояние опроса
 * @param pollState состояние опроса
 * @param error ошибка
 */
internal suspend fun pollCardDelete(
    poll: PollState,
    pollState: MutableState<PollState?>,
    error: MutableState<String?>,
) {
    try {
        val api = TransportManager.api
        api.deletePoll(poll.id)
        // No reload here: the card state is cleared instead, and the deletion notice is shown
        // through the error state.
        setPollCardPoll(pollState, null)
        setPollCardError(error, "Опрос удалён")
    } catch (exc: Exception) {
        setPollCardError(error, exc.message)
    }
}
