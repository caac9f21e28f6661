package ru.calneria.app.ui.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import ru.calneria.app.transport.TransportManager

private suspend fun loadBlocked(userId: String, isBlocked: MutableState<Boolean>) {
    // Failures are ignored, so isBlocked keeps whatever value it held before.
    try {
        isBlocked.value = TransportManager.api.isBlocked(userId)
    } catch (_: Exception) {}
}

internal suspend fun loadBlockedState(userId: String): Boolean =
    mutableStateOf(false).also { loadBlocked(userId, it) }.value
