/*
 * Fetches one user's presence by passing a single-element list to the batch presence endpoint and
 * keeping only the entry whose userId matches. If no entry matches or the call fails, the result
 * is null.
 */
package ru.calneria.app.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.PresenceInfo
import kotlin.coroutines.cancellation.CancellationException

private suspend fun loadPresence(userId: String, presence: MutableState<PresenceInfo?>) {
    try {
        val list = ApiEndpoints.getUserPresence(listOf(userId))
        presence.value = list.firstOrNull { it.userId == userId }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still stops; every other exception is
        // swallowed.
        throw e
    } catch (_: Exception) {}
}

internal suspend fun loadPresence(userId: String): PresenceInfo? =
    mutableStateOf<PresenceInfo?>(null).also { loadPresence(userId, it) }.value
