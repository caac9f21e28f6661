/*
 * Runs a user search through the transport API and turns the JSON reply into id and name pairs,
 * stored in a shared MutableState for the UI to list.
 */
package ru.calneria.app.ui.business

import androidx.compose.runtime.MutableState

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import ru.calneria.app.transport.TransportManager

internal class UserSearch(
    private val query: String,
    private val searchResults: MutableState<List<Pair<String, String>>>,
) {
    internal suspend fun search() {
        // On error the results are cleared.
        try {
            val response = TransportManager.api.searchUsers(query)
            // A reply without a users key yields an empty list, while a non-array value throws and
            // the catch clears the results.
            val usersArr = response["users"]?.jsonArray ?: JsonArray(emptyList())
            setSearchResults(searchResults, usersArr.map {
                val elem = it.jsonObject
                // The id comes from id, then user_id, then the empty string, so a user given only
                // as user_id 7 gets id 7.
                val id = elem["id"]?.jsonPrimitive?.contentOrNull
                    ?: elem["user_id"]?.jsonPrimitive?.contentOrNull ?: ""
                // The name prefers display_name, then email, then the empty string, so a user with
                // only an email is shown by that email.
                val name = elem["display_name"]?.jsonPrimitive?.contentOrNull
                    ?: elem["email"]?.jsonPrimitive?.contentOrNull ?: ""
                id to name
            })
        } catch (_: Exception) {
            setSearchResults(searchResults, emptyList())
        }
    }
}

/**
 * Replaces the whole list at once, so readers recompose once per search.
 */
internal fun setSearchResults(state: MutableState<List<Pair<String, String>>>, value: List<Pair<String, String>>) {
    state.value = value
}
