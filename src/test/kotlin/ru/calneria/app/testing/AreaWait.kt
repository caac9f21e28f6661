package ru.calneria.app.testing

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString

/**
 * Waits until [text] shows outside the text fields; on a timeout the failure carries the screen's tree.
 * Each try sends the pending snapshot changes on: a state that a screen's coroutine wrote on the
 * transport's thread was at times never shown (running the main looper here made that worse).
 */
fun AppRule.waitFor(text: String, timeoutMs: Long = 10_000) {
    val matcher = hasText(text, substring = true) and !hasSetTextAction()
    try {
        compose.waitUntil(timeoutMs) { Snapshot.sendApplyNotifications(); compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("«$text» not shown; screen:\n" + runCatching { compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE) }.getOrDefault(""), e)
    }
}
