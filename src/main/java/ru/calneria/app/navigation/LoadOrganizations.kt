/*
 * Fetches the user's organizations, stores the first one's id in shared Compose state, then marks
 * loading finished.
 */
package ru.calneria.app.navigation

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.calneria.app.transport.TransportManager

internal suspend fun loadOrganizations(
    currentOrgId: MutableState<String?>,
    orgLoaded: MutableState<Boolean>,
) {
    try {
        val resp = TransportManager.api.getMyOrganizations()
        // Accepts either an organizations or an orgs array; neither gives an empty list.
        val orgs = (resp["organizations"] as? JsonArray)
            ?: (resp["orgs"] as? JsonArray)
            ?: JsonArray(emptyList())
        // An empty list, non-object first entry or missing id all leave currentOrgId null.
        currentOrgId.value = ((orgs.firstOrNull() as? JsonObject)?.get("id") as? JsonPrimitive)?.content
    } catch (_: Exception) {
        // orgs unavailable
    }
    // Set outside the try so observers stop waiting even when the request throws.
    orgLoaded.value = true
}
