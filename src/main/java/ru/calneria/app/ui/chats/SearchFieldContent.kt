/*
 * Renders the search text field and, on every edit, cancels the previous search coroutine, then
 * launches a new debounced search for queries of at least two characters. That search asks for
 * users, chats and messages in turn and writes each result into the shared MutableState holders
 * that the surrounding screen reads. The latest Job is kept in searchJob so the next keystroke can
 * cancel it. A keystroke within the 400 ms delay stops the earlier search before any request is
 * sent. Each request falls back to an empty list on its own, so one failing call does not hide the
 * others' results.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiClient
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.UserSearchResult

/** Lambda for search OutlinedTextField content */
internal class SearchFieldContent(
    private val query: MutableState<String>,
    private val isCreating: MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val errorText: MutableState<String?>,
    private val searchJob: MutableState<Job?>,
    private val isSearching: MutableState<Boolean>,
    private val users: MutableState<List<UserSearchResult>>,
    private val chats: MutableState<List<ChatSearchHit>>,
    private val messageHits: MutableState<List<MessageSearchHit>>,
) {
    @Composable
    operator fun invoke() {
                        val q = searchQueryText(query)
                        OutlinedTextField(
                            value = q,
                            onValueChange = v@{ newQ ->
                                setSearchQuery(query, newQ)
                                setErrorText(errorText, null)
                                // Cancel before the length check, so an older search cannot write
                                // results after a short query has cleared them.
                                searchJob.value?.cancel()
                                // Example: "a" (length 1) clears all three lists and starts
                                // nothing, while "ab" (length 2) starts a search.
                                if (newQ.length < 2) {
                                    setUsers(users, emptyList())
                                    setChats(chats, emptyList())
                                    setMessageHits(messageHits, emptyList())
                                    return@v
                                }
                                val job = scope.launch {
                                    // Debounce typing before hitting the server
                                    delay(400)
                                    // Set only after the debounce, so the loading flag stays off
                                    // while the user keeps typing.
                                    setSearching(isSearching, true)
                                    try {
                                        val usersRes = try {
                                            ApiEndpoints.searchUsers(newQ)
                                        } catch (e: Exception) {
                                            // Rethrow cancellation so a superseded search stops
                                            // here instead of treating it as an empty result and
                                            // going on to write stale data.
                                            if (e is CancellationException) throw e
                                            emptyList()
                                        }
                                        // Results are published one by one, so users can show
                                        // before the chat and message requests finish.
                                        setUsers(users, usersRes)

                                        val chatsRes = try {
                                            ApiClient.api.searchChats(newQ).items
                                        } catch (e: Exception) {
                                            if (e is CancellationException) throw e
                                            emptyList()
                                        }
                                        setChats(chats, chatsRes)

                                        val msgRes = try {
                                            ApiClient.api.searchMessages(newQ).items
                                        } catch (e: Exception) {
                                            if (e is CancellationException) throw e
                                            emptyList()
                                        }
                                        setMessageHits(messageHits, msgRes)
                                    } catch (e: CancellationException) {
                                        throw e
                                    } catch (e: Exception) {
                                        // Any other exception escaping the block sets errorText to
                                        // its message, which can be null.
                                        setErrorText(errorText, e.message)
                                    } finally {
                                        // Runs on success, failure and cancellation alike, so the
                                        // loading flag is always cleared.
                                        setSearching(isSearching, false)
                                    }
                                }
                                // Stored after launch so the next edit can cancel this search.
                                setSearchJob(searchJob, job)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Поиск") },
                            singleLine = true,
                            enabled = !isCreatingValue(isCreating),
                        )
                    }
}

