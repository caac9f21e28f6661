/*
 * Saves a uid's media exception on the server, then mirrors it in the matching local list;
 * failures only set the error message.
 */
package ru.calneria.app.ui.settings

import androidx.compose.runtime.MutableState
import kotlin.Pair
import ru.calneria.app.transport.TransportManager

internal suspend fun updateMediaException(
    uid: String,
    mt: String,
    allowed: Boolean,
    voiceExceptions: MutableState<List<Pair<String, Boolean>>>,
    circleExceptions: MutableState<List<Pair<String, Boolean>>>,
    error: MutableState<String?>,
) {
    try {
        TransportManager.api.setMediaException(uid, mt, allowed)
        val pair = uid to allowed
        // Replaces any earlier pair for the uid and moves it to the end; any mt other than "voice"
        // updates the circle list.
        if (mt == "voice") voiceExceptions.value = voiceExceptions.value.filterNot { it.first == uid } + pair
        else               circleExceptions.value = circleExceptions.value.filterNot { it.first == uid } + pair
    } catch (e: Exception) {
        error.value = e.message
    }
}
