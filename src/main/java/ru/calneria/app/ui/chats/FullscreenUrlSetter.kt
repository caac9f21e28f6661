/*
 * A one-argument callback that writes the given URL into shared Compose state, replacing whatever
 * value was there before.
 */
package ru.calneria.app.ui.chats

import androidx.compose.runtime.MutableState

/** Opens fullscreen image viewer. */
internal class FullscreenUrlSetter(
    private val fullscreenImageUrl: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        fullscreenImageUrl.value = url
    }
}
