package ru.calneria.app.ui.profile

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.PresenceInfo

private suspend fun loadPresence(userId: String, presence: MutableState<PresenceInfo?>) {
    try {
        val list = ApiEndpoints.getUserPresence(listOf(userId))
        // When no entry matches userId, presence becomes null; on any exception it keeps its
        // previous value.
        presence.value = list.firstOrNull { it.userId == userId }
    } catch (_: Exception) {}
}
