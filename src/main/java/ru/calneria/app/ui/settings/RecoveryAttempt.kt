/*
 * Holds one recovery attempt; request time and note may be absent.
 */
package ru.calneria.app.ui.settings

internal data class RecoveryAttempt(
    val attemptId: String,
    val status: String,
    val requestedAt: String?,
    val note: String?
)
