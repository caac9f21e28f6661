package ru.calneria.app.testing

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString

// Waits and clicks by visible text for the settings-area tests.

fun AppRule.waitText(text: String, substring: Boolean = false, timeoutMs: Long = 8_000) = try {
    compose.waitUntil(timeoutMs) { tick(); compose.onAllNodesWithText(text, substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: androidx.compose.ui.test.ComposeTimeoutException) {
    // The screen as it stands tells why the text never came.
    throw AssertionError("«$text» not shown; roots: ${compose.onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE)}", e)
}

fun AppRule.waitGone(text: String, timeoutMs: Long = 8_000) =
    compose.waitUntil(timeoutMs) { tick(); compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

fun AppRule.clickText(text: String, index: Int = 0) {
    waitText(text)
    tick()
    compose.onAllNodesWithText(text, useUnmergedTree = true)[index].performClick()
}

fun AppRule.clickIcon(description: String, index: Int = 0) {
    compose.waitUntil(8_000) { tick(); compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().size > index }
    tick()
    compose.onAllNodesWithContentDescription(description)[index].performClick()
}

/** Waits until [check] holds, polling between frames (server state, prefs …). */
fun AppRule.waitFor(timeoutMs: Long = 8_000, check: () -> Boolean) = compose.waitUntil(timeoutMs) { tick(); check() }

/**
 * A focused text field in a dialog blinks its cursor forever, so a screen with one never gets idle
 * while the test clock advances by itself; such tests stop the clock and the waits advance it.
 */
fun AppRule.stopClock() {
    compose.mainClock.autoAdvance = false
}

private fun AppRule.tick() {
    if (!compose.mainClock.autoAdvance) {
        compose.mainClock.advanceTimeByFrame()
        // A dialog's window is laid out on a choreographer frame of the main looper.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
}

/** Scrolls the first scrollable container until a node with [text] is composed. */
fun AppRule.scrollTo(text: String) {
    compose.onAllNodes(androidx.compose.ui.test.hasScrollAction())[0]
        .performScrollToNode(androidx.compose.ui.test.hasText(text))
}

/** Scrolls the first scrollable container to its first text field and returns that field. */
fun AppRule.scrollToField(): androidx.compose.ui.test.SemanticsNodeInteraction {
    compose.onAllNodes(androidx.compose.ui.test.hasScrollAction())[0]
        .performScrollToNode(androidx.compose.ui.test.hasSetTextAction())
    return compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())[0]
}

/** Clicks the tab labelled [text] (a title may carry the same words). */
fun AppRule.clickTab(text: String) {
    val tab = androidx.compose.ui.test.hasText(text) and
        androidx.compose.ui.test.SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.Role, androidx.compose.ui.semantics.Role.Tab)
    compose.waitUntil(8_000) { tick(); compose.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
    compose.onAllNodes(tab)[0].performClick()
}

/** Sets a text field's text without focusing it (a focused field in a dialog keeps blinking its cursor). */
fun androidx.compose.ui.test.SemanticsNodeInteraction.setText(text: String) {
    performSemanticsAction(androidx.compose.ui.semantics.SemanticsActions.SetText) { it(androidx.compose.ui.text.AnnotatedString(text)) }
}

/** Waits until at least [count] text fields are shown (a dialog's come after a frame) and returns them all. */
fun AppRule.textFields(count: Int = 1): androidx.compose.ui.test.SemanticsNodeInteractionCollection {
    compose.waitUntil(8_000) { tick(); compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction()).fetchSemanticsNodes().size >= count }
    return compose.onAllNodes(androidx.compose.ui.test.hasSetTextAction())
}
