package ru.calneria.app.ui.settings

import androidx.compose.runtime.MutableState
import ru.calneria.app.transport.TransportManager

/**
 * Failures set error to the exception message, which may be null.
 */
internal suspend fun setMediaPolicy(newVal: String, error: MutableState<String?>) {
    // Only the second policy argument is passed; the first keeps its default.
    try { TransportManager.api.setMediaPolicy(circle = newVal) }
    catch (e: Exception) { error.value = e.message }
}
