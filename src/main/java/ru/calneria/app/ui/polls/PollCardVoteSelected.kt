package ru.calneria.app.ui.polls

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.calneria.app.data.api.PollState
import ru.calneria.app.transport.TransportManager

/**
 * Отдаёт голоса за все выбранные варианты, сбрасывает выбор и перерисовывает карточку.
 *
 * @param poll состояние опроса
 * @param selected выбранные варианты
 * @param pollId id опроса для перезагрузки
 * @param pollState состояние опроса
 * @param error ошибка
 * @param loading загрузка
 */
internal suspend fun pollCardVoteSelected(
    poll: PollState,
    selected: SnapshotStateList<String>,
    pollId: String,
    pollState: MutableState<PollState?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    try {
        val api = TransportManager.api
        // toList hands votePoll a separate list, not the live SnapshotStateList.
        api.votePoll(poll.id, selected.toList())
        // Cleared only after votePoll returns, so a failed vote leaves the choices selected.
        selected.clear()
        pollCardReload(pollId, pollState, error, loading)
    } catch (exc: Exception) {
        setPollCardError(error, exc.message)
    }
}
