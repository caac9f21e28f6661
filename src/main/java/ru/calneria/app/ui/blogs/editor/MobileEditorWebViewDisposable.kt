package ru.calneria.app.ui.blogs.editor

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Уничтожает WebView редактора и сбрасывает ссылку на него, когда `DisposableEffect`
 * покидает композицию.
 */
class MobileEditorWebViewDisposable(
    private val webViewRef: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing the reference after destroy keeps later code off a destroyed WebView; a second
        // dispose finds null and does nothing.
        webViewRef.value?.destroy()
        webViewRef.value = null
    }
}
