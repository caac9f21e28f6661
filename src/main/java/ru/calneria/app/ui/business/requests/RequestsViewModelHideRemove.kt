/*
 * Passes both ids to the API's hide-remove call; any exception reaches the caller.
 */
package ru.calneria.app.ui.business.requests

import ru.calneria.app.transport.TransportManager

internal suspend fun hideRemove(requestId: String, exclusionId: String) {
    TransportManager.api.reqHideRemove(requestId, exclusionId)
}
