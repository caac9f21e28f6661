/*
 * Asks the API for a direct chat with the chosen user and opens it on success; on failure, shows
 * the exception message and clears the creating flag.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.UserSearchResult

internal suspend fun createDirectChat(
    user: UserSearchResult,
    onOpenDm: (String, String) -> Unit,
    errorText: MutableState<String?>,
    isCreating: MutableState<Boolean>,
) {
    try {
        val item = ApiEndpoints.createChat("direct", user.id)
        onOpenDm(item.id, user.displayName)
    } catch (e: Exception) {
        setErrorText(errorText, e.message)
        setIsCreating(isCreating, false)
    }
}
