/*
 * Calls ApiEndpoints.supportAppend with the ticket id and text, then clears the draft and reloads
 * ticket and messages; if the append throws, the draft is left unchanged.
 */
package ru.calneria.app.ui.support

import androidx.compose.runtime.MutableState

import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.SupportTicketModel
import ru.calneria.app.data.api.SupportUserMessage

private suspend fun sendTicketMessage(
    id: String,
    text: String,
    draft: MutableState<String>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    ticket: MutableState<SupportTicketModel?>,
    messages: MutableState<List<SupportUserMessage>>,
    sending: MutableState<Boolean>,
) {
    try {
        ApiEndpoints.supportAppend(id, text)
        draft.value = ""
        reload(id, loading, error, ticket, messages)
    } catch (e: Exception) {
        // Catches failures from both the append and the reload; a null message is stored as
        // "UNKNOWN".
        error.value = e.message ?: "UNKNOWN"
    } finally {
        // Runs after success and failure alike, so sending is false whenever this call ends.
        sending.value = false
    }
}
