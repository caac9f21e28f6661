/*
 * Same non-suspending, no-replay bus for InviteLinkEvent; with 32 events already buffered for a
 * slow collector, tryEmit returns false and the event is lost.
 */
package ru.calneria.app.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object InviteEventBus {
    private val _events = MutableSharedFlow<InviteLinkEvent>(extraBufferCapacity = 32)
    val events = _events.asSharedFlow()

    fun emit(event: InviteLinkEvent) {
        _events.tryEmit(event)
    }
}
