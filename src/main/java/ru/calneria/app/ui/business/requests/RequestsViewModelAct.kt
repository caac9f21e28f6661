package ru.calneria.app.ui.business.requests

import ru.calneria.app.transport.TransportManager

/**
 * An unknown action matches no branch, so nothing is sent, yet the list and detail still reload.
 */
suspend fun RequestsViewModel.act(action: String, id: String, extra: String = "") {
    try {
        when (action) {
            "accept"      -> TransportManager.getApi().reqV3Accept(id)
            "withdraw"    -> TransportManager.getApi().reqV3Withdraw(id)
            "reject"      -> TransportManager.getApi().reqV3Reject(id, extra)
            "reopen"      -> TransportManager.getApi().reqV3Reopen(id)
            "resubmit"    -> TransportManager.getApi().reqV3Resubmit(id)
            "submit_done" -> TransportManager.getApi().reqV3SubmitDone(id, extra)
            "reject_done" -> TransportManager.getApi().reqV3RejectDone(id, extra)
            "confirm_done"-> TransportManager.getApi().reqV3ConfirmDone(id)
        }
        // Reached only if the call did not throw; on failure both reloads are skipped and the
        // message goes to _error.
        loadList()
        loadDetail(id)
    } catch (e: Exception) {
        _error.value = e.message
    }
}
