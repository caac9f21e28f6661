/*
 * Creates a share link on the server, passes its token to onCreated and reloads the link list; an
 * exception skips both and sets _error.
 */
package ru.calneria.app.ui.docs

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

internal suspend fun DocsViewModel.runShareCreate(
    cur: DocFull,
    linkKind: String,
    permission: String,
    expiresAt: String?,
    onCreated: (token: String) -> Unit,
) {
    try {
        val j = TransportManager.api.docsShareCreate(cur.id, linkKind, permission, expiresAt)
        val tok = j["link"]
            ?.jsonObject
            ?.get("token")
            ?.jsonPrimitive
            ?.contentOrNull
        // If the response has no link.token, the callback is not called, but the list is still
        // reloaded.
        if (tok != null) onCreated(tok)
        loadShareLinks()
    } catch (e: Exception) {
        _error.value = e.message
    }
}
