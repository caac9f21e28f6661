/*
 * Process-wide bus for join-request events: any caller emits, and each collector of events
 * receives what is emitted after it subscribes.
 */
package ru.calneria.app.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object JoinRequestEventBus {
    private val _events = MutableSharedFlow<JoinRequestEvent>(extraBufferCapacity = 32)
    val events: SharedFlow<JoinRequestEvent> = _events.asSharedFlow()

    fun emit(event: JoinRequestEvent) {
        // The result is ignored: with no collectors the event is discarded, and when 32 events
        // already wait on a slow collector, the new one is dropped.
        _events.tryEmit(event)
    }
}
