package ru.calneria.app.data.repository

import ru.calneria.app.transport.TransportManager

/** Collects transport events for as long as the caller runs; never returns normally. */
internal suspend fun observeServerEvents() {
    val events = TransportManager.transport.events
    // Frames are handled one at a time in the caller's coroutine.
    events.collect(ServerEventCollector)
}
