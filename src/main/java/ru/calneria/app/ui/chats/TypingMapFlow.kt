/*
 * Wraps a typing-map flow so that collectors receive the status string TypingMapCollector derives
 * from each emitted map.
 */
package ru.calneria.app.ui.chats

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TypingMapFlow(
    private val source: Flow<Map<*, ChatViewModel.TypingEntry>>,
    private val model: ChatViewModel,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(TypingMapCollector<Any?>(collector, model))
    }
}
