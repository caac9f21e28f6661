/*
 * Same bus pattern for AdminChatEvent: emit never suspends, there is no replay, and an event is
 * dropped once 64 are buffered.
 */
package ru.calneria.app.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ChatAdminEventBus {
    private val _events = MutableSharedFlow<AdminChatEvent>(extraBufferCapacity = 64)
    val events = _events.asSharedFlow()

    fun emit(event: AdminChatEvent) {
        _events.tryEmit(event)
    }
}
