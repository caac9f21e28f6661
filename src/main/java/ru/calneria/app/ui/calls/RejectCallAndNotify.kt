/*
 * Asks the server to reject the call, then ends it locally even if that request throws.
 */
package ru.calneria.app.ui.calls

import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun rejectCallAndNotify(
    callId: String,
    viewModel: CallViewModel,
) {
    try {
        ApiEndpoints.rejectCall(callId)
    } catch (_: Exception) {
    }
    viewModel.onCallEnded(status = "rejected")
}
