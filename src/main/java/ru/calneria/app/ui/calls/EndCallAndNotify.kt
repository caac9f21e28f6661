package ru.calneria.app.ui.calls

import ru.calneria.app.data.api.ApiEndpoints

internal suspend fun endCallAndNotify(
    callId: String,
    viewModel: CallViewModel,
) {
    try {
        ApiEndpoints.endCall(callId)
    } catch (_: Exception) {
        // Failure is ignored; the call still ends locally
    }
    // Reached even if endCall throws, and always reports ended.
    viewModel.onCallEnded(status = "ended")
}
