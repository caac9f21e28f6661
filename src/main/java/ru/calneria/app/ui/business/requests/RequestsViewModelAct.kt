/*
 * Sends a request workflow action chosen by name, then reloads the list and that request's detail.
 * Any exception skips the reloads and puts its message in the error value.
 */
package ru.calneria.app.ui.business.requests

import ru.calneria.app.transport.TransportManager

suspend fun RequestsViewModel.act(action: String, id: String, extra: String = "") {
    try {
        // An action name not listed here matches no branch, so nothing is sent, but both reloads
        // still run.
        when (action) {
            "accept"      -> TransportManager.api.reqV3Accept(id)
            "withdraw"    -> TransportManager.api.reqV3Withdraw(id)
            "reject"      -> TransportManager.api.reqV3Reject(id, extra)
            "reopen"      -> TransportManager.api.reqV3Reopen(id)
            "resubmit"    -> TransportManager.api.reqV3Resubmit(id)
            "submit_done" -> TransportManager.api.reqV3SubmitDone(id, extra)
            "reject_done" -> TransportManager.api.reqV3RejectDone(id, extra)
            "confirm_done"-> TransportManager.api.reqV3ConfirmDone(id)
        }
        loadList()
        loadDetail(id)
    } catch (e: Exception) {
        _error.value = e.message
    }
}
