/*
 * Fetches a document's share links from the server, turns each JSON entry into a ShareLinkRow and
 * publishes the whole list in _shareLinks. Any exception instead puts its message into _error and
 * leaves the previous list untouched.
 */
package ru.calneria.app.ui.docs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

internal suspend fun DocsViewModel.runLoadShareLinks(cur: DocFull) {
    try {
        val root = TransportManager.api.docsShareList(cur.id)
        // A response without a links key gives an empty list, which still replaces the earlier
        // rows.
        val arr = root["links"]?.jsonArray ?: JsonArray(emptyList())
        val out = mutableListOf<ShareLinkRow>()
        for (el in arr) {
            val o = el.jsonObject
            // Entries without an id are skipped
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: continue
            // A missing token or kind becomes an empty string, a missing permission becomes read,
            // and the three timestamps below stay null.
            val token = o["token"]?.jsonPrimitive?.contentOrNull ?: ""
            val linkKind = o["link_kind"]?.jsonPrimitive?.contentOrNull ?: ""
            val permission = o["permission"]?.jsonPrimitive?.contentOrNull ?: "read"
            val expiresAt = o["expires_at"]?.jsonPrimitive?.contentOrNull
            val usedAt = o["used_at"]?.jsonPrimitive?.contentOrNull
            val revokedAt = o["revoked_at"]?.jsonPrimitive?.contentOrNull
            out.add(
                ShareLinkRow(
                    id = id,
                    token = token,
                    linkKind = linkKind,
                    permission = permission,
                    expiresAt = expiresAt,
                    usedAt = usedAt,
                    revokedAt = revokedAt,
                ),
            )
        }
        _shareLinks.value = out
    } catch (e: Exception) {
        _error.value = e.message
    }
}
