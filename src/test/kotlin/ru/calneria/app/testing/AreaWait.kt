package ru.calneria.app.testing

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import org.robolectric.shadows.ShadowLooper

/** Waits until [text] shows outside the text fields; on a timeout the failure carries the screen's tree. */
fun AppRule.waitFor(text: String, timeoutMs: Long = 10_000) {
    val matcher = hasText(text, substring = true) and !hasSetTextAction()
    try {
        compose.waitUntil(timeoutMs) { ShadowLooper.idleMainLooper(); compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("«$text» not shown; screen:\n" + runCatching { compose.onAllNodes(isRoot()).printToString() }.getOrDefault(""), e)
    }
}
