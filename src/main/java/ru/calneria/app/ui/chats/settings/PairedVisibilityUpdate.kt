package ru.calneria.app.ui.chats.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

import ru.calneria.app.transport.TransportManager

// Replace the whitelist with the freshly-toggled set.
internal suspend fun setPairedVisibilityRoles(pairedChatId: String, next: Set<String>): JsonObject =
    withContext(Dispatchers.IO) { TransportManager.api.pairedSetVisibilityRoles(pairedChatId, next.toList()) }
