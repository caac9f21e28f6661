package ru.calneria.app.ui.profile

import androidx.compose.runtime.MutableState
import ru.calneria.app.transport.TransportManager

private suspend fun loadBlocked(userId: String, isBlocked: MutableState<Boolean>) {
    // Failures are ignored, so isBlocked keeps whatever value it held before.
    try {
        isBlocked.value = TransportManager.api.isBlocked(userId)
    } catch (_: Exception) {}
}
