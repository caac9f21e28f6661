/*
 * Reads the paired channel's visibility-roles whitelist as a raw JsonObject on the IO dispatcher,
 * without catching errors; setPairedVisibilityRoles replaces that whitelist.
 */
package ru.calneria.app.ui.chats.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

import ru.calneria.app.transport.TransportManager

// Fetch the visibility-roles whitelist for the paired channel.
internal suspend fun fetchPairedVisibilityRoles(pairedChatId: String): JsonObject = withContext(Dispatchers.IO) {
    TransportManager.api.pairedGetVisibilityRoles(pairedChatId)
}
