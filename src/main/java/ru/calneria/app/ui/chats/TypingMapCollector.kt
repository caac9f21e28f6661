/*
 * Turns each typing map into a status string, or into null when nobody typed in the last 10
 * seconds.
 */
package ru.calneria.app.ui.chats

import kotlinx.coroutines.flow.FlowCollector

// Maps the typing-state map of ChatViewModel to a status line
internal class TypingMapCollector<T>(
    private val collector: FlowCollector<String?>,
    private val model: ChatViewModel,
) : FlowCollector<Map<*, ChatViewModel.TypingEntry>> {
    override suspend fun emit(value: Map<*, ChatViewModel.TypingEntry>) {
        // Stale entries are not removed from the map, only skipped here.
        val active = value.values.filter {
            System.currentTimeMillis() - it.atMs < 10_000L
        }
        val ct = model._chatType.value
        val isDirect = ct == "direct" || ct == "dm"
        // Direct chats get the bare typing text. Groups name up to two typers, so A, B and C give
        // "A, B и ещё 1…", and fall back to a count if either name is blank.
        collector.emit(when {
            active.isEmpty() -> null
            isDirect -> "печатает…"
            active.size == 1 -> active[0].name.let { if (it.isNotBlank()) "$it печатает…" else "печатает…" }
            active.size == 2 -> if (active[0].name.isNotBlank() && active[1].name.isNotBlank())
                "${active[0].name} и ${active[1].name} печатают…"
            else "${active.size} печатают…"
            else -> if (active[0].name.isNotBlank() && active[1].name.isNotBlank())
                "${active[0].name}, ${active[1].name} и ещё ${active.size - 2}…"
            else "${active.size} печатают…"
        })
    }
}
