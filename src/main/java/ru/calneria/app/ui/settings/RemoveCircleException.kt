/*
 * Removes a uid's circle media exception on the server and then from the shared list; failures
 * only set the error message.
 */
package ru.calneria.app.ui.settings

import androidx.compose.runtime.MutableState
import kotlin.Pair
import ru.calneria.app.transport.TransportManager

internal suspend fun removeCircleException(
    uid: String,
    circleExceptions: MutableState<List<Pair<String, Boolean>>>,
    error:            MutableState<String?>,
) {
    try {
        TransportManager.api.removeMediaException(uid, "circle")
        // Reached only if the server call succeeded, so a failure leaves the list unchanged.
        circleExceptions.value = circleExceptions.value.filterNot { it.first == uid }
    } catch (e: Exception) {
        error.value = e.message
    }
}
