/*
 * Compose dispose result that clears FLAG_KEEP_SCREEN_ON on the window, and skips a null window.
 */
package ru.calneria.app.ui.calls

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class ClearKeepScreenOnEffect(private val window: Window?) : DisposableEffectResult {
    override fun dispose() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
