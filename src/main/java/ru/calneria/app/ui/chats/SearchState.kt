package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import ru.calneria.app.data.api.UserSearchResult

// Чтение и запись состояния поиска, которое держит вызывающий.
internal fun searchQueryText(state: MutableState<String>) = state.value
internal fun isCreatingValue(state: MutableState<Boolean>) = state.value
internal fun setErrorText(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setIsCreating(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setSearching(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setSearchJob(state: MutableState<Job?>, value: Job?) { state.value = value }
internal fun setUsers(state: MutableState<List<UserSearchResult>>, value: List<UserSearchResult>) { state.value = value }
internal fun setChats(state: MutableState<List<ChatSearchHit>>, value: List<ChatSearchHit>) { state.value = value }
internal fun setMessageHits(state: MutableState<List<MessageSearchHit>>, value: List<MessageSearchHit>) { state.value = value }
