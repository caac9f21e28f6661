package ru.calneria.app.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide broadcast для topic-событий.
 */
object TopicEventBus {

    /**
     * With replay = 0, late subscribers never see earlier events.
     */
    private val _events = MutableSharedFlow<TopicEvent>(
        replay = 0,
        // Буфер на 64 события; при переполнении tryEmit событие отбрасывает.
        extraBufferCapacity = 64,
    )

    val events: SharedFlow<TopicEvent> = _events.asSharedFlow()

    fun emit(event: TopicEvent) {
        // Never suspends; with no subscribers the event is lost.
        _events.tryEmit(event)
    }
}
