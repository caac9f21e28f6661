/*
 * Fetches the request's hide list through the view model, then passes it with the dialog state to
 * hideParticipantsDialogLambda86.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray

internal suspend fun hideParticipantsDialogHideListAlt(
    vm: RequestsViewModel,
    requestId: String,
    existing: MutableState<JsonArray>,
) {
    val result = vm.hideList(requestId)
    hideParticipantsDialogLambda86(existing, result)
}
