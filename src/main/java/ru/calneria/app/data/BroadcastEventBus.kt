/*
 * Process-wide bus: emit never suspends, events reach only collectors already listening (no
 * replay), and with 64 buffered for a slow collector tryEmit drops the event.
 */
package ru.calneria.app.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object BroadcastEventBus {
    private val _events = MutableSharedFlow<BroadcastEvent>(extraBufferCapacity = 64)
    val events = _events.asSharedFlow()

    fun emit(event: BroadcastEvent) {
        _events.tryEmit(event)
    }
}
