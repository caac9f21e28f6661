/*
 * One incoming call's id, caller name and flags, both defaulting false.
 */
package ru.calneria.app.ui.calls

data class IncomingCallData(
    val callId: String,
    val callerName: String,
    val isVideo: Boolean = false,
    val autoAccept: Boolean = false,
)
