/*
 * Process-wide bus for ChatSettingsChangedEvent: emit never suspends, there is no replay, and its
 * 32-event buffer fills sooner, after which tryEmit drops events.
 */
package ru.calneria.app.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object ChatSettingsEventBus {
    private val _events = MutableSharedFlow<ChatSettingsChangedEvent>(extraBufferCapacity = 32)
    val events = _events.asSharedFlow()

    fun emit(event: ChatSettingsChangedEvent) {
        _events.tryEmit(event)
    }
}
