package ru.calneria.app.ui.calls

import ru.calneria.app.transport.TransportManager

private suspend fun listenForCallEvents(
    callId: String,
    viewModel: CallViewModel,
) {
    // Suspends for as long as the event flow keeps emitting.
    TransportManager.getTransport().getEvents().collect(CallEventCollector(callId, viewModel))
}
