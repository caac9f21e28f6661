/*
 * Fetches the doc's ACL and maps each JSON row to an AclRow in _acl; on any exception _acl is left
 * unchanged and _error holds the message.
 */
package ru.calneria.app.ui.docs

import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.calneria.app.transport.TransportManager

/** Fetch ACL list from server; rows without an id are skipped. */
suspend fun DocsViewModel.runLoadAcl(cur: DocFull) {
    try {
        val j = TransportManager.api.docsAclList(cur.id)
        // An absent "acl" key yields an empty list, clearing the previous rows.
        _acl.value = j["acl"]?.jsonArray?.mapNotNull {
            val o = it.jsonObject
            val id = o["id"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // Missing fields fall back: granteeKind to empty, permission to read.
            AclRow(
                id = id,
                granteeKind = o["grantee_kind"]?.jsonPrimitive?.contentOrNull ?: "",
                granteeId = o["grantee_id"]?.jsonPrimitive?.contentOrNull,
                permission = o["permission"]?.jsonPrimitive?.contentOrNull ?: "read",
            )
        } ?: emptyList()
    } catch (e: Exception) { _error.value = e.message }
}
