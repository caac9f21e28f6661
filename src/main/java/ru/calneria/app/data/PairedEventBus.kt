/*
 * Process-wide hot stream of PairedEvent with no replay, so collectors get only events emitted
 * after they subscribe.
 */
package ru.calneria.app.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PairedEventBus {
    private val _events = MutableSharedFlow<PairedEvent>(replay = 0, extraBufferCapacity = 32)
    val events: SharedFlow<PairedEvent> = _events.asSharedFlow()

    fun emit(event: PairedEvent) {
        // The result is ignored, so an event that doesn't fit the 32-slot buffer is dropped.
        _events.tryEmit(event)
    }
}
