/*
 * Callback that writes the given image URL into the caller's nullable Compose state, replacing any
 * previous value.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState

internal class SetFullscreenImageAction(
    private val fullscreenImageUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        fullscreenImageUrl.value = url
    }
}
