/*
 * Holds the favorites screen's message list and its loading, sending and error state as read-only
 * StateFlows backed by private mutable ones. Each public method launches a coroutine in
 * viewModelScope, clears the error, calls ApiEndpoints and, on success, updates the list. A thrown
 * failure is stored in error instead.
 */
package ru.calneria.app.ui.favorites

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.calneria.app.data.api.ApiEndpoints
import ru.calneria.app.data.api.MessageItem

class FavoritesViewModel : ViewModel() {

    /**
     * Every update assigns a new list rather than changing the old one, so StateFlow sees a new
     * value.
     */
    private val _messages = MutableStateFlow<List<MessageItem>>(emptyList())
    val messages: StateFlow<List<MessageItem>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    /**
     * Null means there is no error to show. Each method resets it before its request, so an
     * earlier failure is not shown after a new attempt.
     */
    private val _error = MutableStateFlow<Throwable?>(null)
    val error: StateFlow<Throwable?> = _error.asStateFlow()

    fun loadFavorites() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            // On failure the old list stays, the error is exposed, and the flag below still resets.
            runCatching {
                val response = ApiEndpoints.getFavorites()
                _messages.value = response.messages
            }.onFailure { _error.value = it }

            _isLoading.value = false

        }
    }

    fun deleteFavorite(messageId: String) {
        viewModelScope.launch {
            _error.value = null
            // The local list is only updated once the server accepted the deletion
            runCatching {
                ApiEndpoints.deleteFavorite(messageId)
                // filter removes every entry with this id, duplicates included. An id that is not
                // in the list leaves the list unchanged.
                _messages.value = _messages.value.filter { it.id != messageId }
            }.onFailure { _error.value = it }
        }
    }

    fun saveToFavorites(text: String) {
        viewModelScope.launch {
            _isSending.value = true
            _error.value = null
            runCatching {
                val saved = ApiEndpoints.saveToFavorites(text)
                // Prepends the item the server returned, so [a, b] becomes [saved, a, b].
                _messages.value = listOf(saved) + _messages.value
            }.onFailure { _error.value = it }

            // Runs after runCatching on both success and failure, so the flag never stays set
            // after an error.
            _isSending.value = false

        }
    }
}
