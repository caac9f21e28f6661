/*
 * Compose dispose result that stops CallForegroundService with the given context when the effect
 * is disposed.
 */
package ru.calneria.app.ui.calls

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import ru.calneria.app.service.CallForegroundService

class StopCallServiceEffect(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        CallForegroundService.stop(context)
    }
}
