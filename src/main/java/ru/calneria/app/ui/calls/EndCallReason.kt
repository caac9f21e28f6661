package ru.calneria.app.ui.calls

/** Why the local side ends a call: declining an incoming one or hanging up. */
enum class EndCallReason { REJECT, USER_HANGUP }

/** Tells the server (reject or end) and closes the call locally in [vm]. */
internal suspend fun endCallRemote(callId: String, reason: EndCallReason, vm: CallViewModel) = when (reason) {
    EndCallReason.REJECT -> rejectCallAndNotify(callId, vm)
    EndCallReason.USER_HANGUP -> endCallAndNotify(callId, vm)
}
