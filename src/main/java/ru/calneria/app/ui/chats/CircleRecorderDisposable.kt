package ru.calneria.app.ui.chats

import androidx.compose.runtime.DisposableEffectResult
import ru.calneria.app.video.CircleRecorder

/** Disposable returned from the `DisposableEffect` that owns the circle
 *  recorder — unbinds the recorder on disposal. */
class CircleRecorderDisposable(
    private val circleRecorder: CircleRecorder,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() = circleRecorder.unbind()
}
