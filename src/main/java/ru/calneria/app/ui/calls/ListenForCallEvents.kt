/*
 * Feeds every transport event to a CallEventCollector for this call, suspending while it collects.
 */
package ru.calneria.app.ui.calls

import ru.calneria.app.transport.TransportManager

internal suspend fun listenForCallEvents(
    callId: String,
    viewModel: CallViewModel,
) {
    TransportManager.transport.events.collect(CallEventCollector(callId, viewModel))
}
