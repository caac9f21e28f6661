/*
 * Suspend wrapper that passes the ticket id and the four state holders to reload unchanged and in
 * the same order, returning whatever reload returns.
 */
package ru.calneria.app.ui.support

import androidx.compose.runtime.MutableState

import ru.calneria.app.data.api.SupportTicketModel
import ru.calneria.app.data.api.SupportUserMessage

private suspend fun reloadTicket(
    id: String,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    ticket: MutableState<SupportTicketModel?>,
    messages: MutableState<List<SupportUserMessage>>,
) = reload(id, loading, error, ticket, messages)
