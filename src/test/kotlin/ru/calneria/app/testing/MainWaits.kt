package ru.calneria.app.testing

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.shadows.ShadowLooper

/**
 * Waits for [condition] while the main looper runs what the view models posted and the pending
 * snapshot changes go on (a state written on the transport's thread is otherwise not shown).
 */
fun MainRule.waitUntil(condition: () -> Boolean) =
    compose.waitUntil(20_000) { ShadowLooper.idleMainLooper(); Snapshot.sendApplyNotifications(); condition() }

/** Waits until a node shows exactly [text]. */
fun MainRule.waitFor(text: String) = waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
