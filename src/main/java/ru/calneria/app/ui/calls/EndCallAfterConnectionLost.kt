package ru.calneria.app.ui.calls

import ru.calneria.app.data.api.ApiEndpoints

private suspend fun endCallAfterConnectionLost(
    cid: String,
    viewModel: CallViewModel,
) {
    try {
        ApiEndpoints.endCall(cid)
    } catch (_: Exception) {
        // Failure is ignored; the call still ends locally
    }
    // Reached even if endCall throws, and always reports connection_lost.
    viewModel.onCallEnded(status = "connection_lost")
}
