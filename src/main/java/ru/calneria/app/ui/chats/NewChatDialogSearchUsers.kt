/*
 * Runs a user search for the query and stores either the results or the error message in the
 * dialog state.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.UserSearchResult

internal suspend fun newChatDialogSearchUsers(
    newQuery: String,
    users: MutableState<List<UserSearchResult>>,
    errorText: MutableState<String?>,
    isSearching: MutableState<Boolean>
) {
    try {
        val result: List<UserSearchResult> = ApiEndpoints.searchUsers(newQuery)

        users.value = result
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled search ends without writing an error.
        throw e
    } catch (e: Exception) {
        errorText.value = e.message
    } finally {
        // Clears the flag after success, error and cancellation alike.
        isSearching.value = false
    }
}
