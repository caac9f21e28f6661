package ru.calneria.app.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlin.coroutines.cancellation.CancellationException
import ru.calneria.app.transport.TransportManager

private suspend fun loadBlocked(userId: String, isBlocked: MutableState<Boolean>) {
    // Failures are ignored, so isBlocked keeps whatever value it held before.
    try {
        isBlocked.value = TransportManager.api.isBlocked(userId)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {}
}

// Starts from the locally known block list, so a failed check keeps that instead of "not blocked".
internal suspend fun loadBlockedState(userId: String): Boolean =
    mutableStateOf(userId in TransportManager.blockedSet).also { loadBlocked(userId, it) }.value
