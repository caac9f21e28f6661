package ru.calneria.app.ui.business.requests

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray

// Loads the hide list for the request and stores it in the dialog state.
internal suspend fun hideParticipantsDialogHideList(
    vm: RequestsViewModel,
    requestId: String,
    existing: MutableState<JsonArray>,
) {
    // Suspends until the view model returns the hide list for this request.
    val result = vm.hideList(requestId)
    // Hands the result and the dialog state to the shared handler.
    hideParticipantsDialogLambda86(existing, result)
}
