/*
 * Waits 300 ms, then searches users by the query on the IO dispatcher. It drops results with a
 * blank id or an id already in existingUserIds and stores the rest in results. Any failure other
 * than cancellation stores an empty list, and loading is then set to false.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.UserSearchResult

/** Поиск кандидатов для добавления в группу с задержкой и фильтром уже состоящих. */
internal suspend fun searchAddMembers(
    q: String,
    existingUserIds: Set<String>,
    results: MutableState<List<UserSearchResult>>,
    loading: MutableState<Boolean>,
) {
    delay(300)
    try {
        val list = withContext(Dispatchers.IO) { ApiEndpoints.searchUsers(q) }
        val filtered = list.filter { it.id.isNotBlank() && it.id !in existingUserIds }
        setAddMemberResults(results, filtered)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation neither stores an empty list nor clears loading.
        throw e
    } catch (e: Exception) {
        setAddMemberResults(results, emptyList())
    }
    setAddMemberLoading(loading, false)
}
