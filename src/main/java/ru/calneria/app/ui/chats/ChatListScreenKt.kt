/*
 * Drives a swipe-to-reveal offset held in one Animatable, which is 0 when closed and
 * -actionWidthPx when fully open: dragSwipe snaps it during a drag, and settleSwipe animates it to
 * either end on release.
 */
package ru.calneria.app.ui.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Past 40% of the action width the item stays open; otherwise it springs back closed.
internal suspend fun settleSwipe(offsetX: Animatable<Float, AnimationVector1D>, actionWidthPx: Float) {
    // With actionWidthPx 100, an offset of -50 is below -40 and opens to -100; -30 closes.
    if (offsetX.value < -actionWidthPx * 0.4f) {
        offsetX.animateTo(-actionWidthPx, tween(200))
    } else {
        offsetX.animateTo(0f, tween(200))
    }
}

private suspend fun resetSwipe(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f, tween(200))
}

internal suspend fun dragSwipe(offsetX: Animatable<Float, AnimationVector1D>, delta: Float, actionWidthPx: Float) {
    // Clamping stops a drag going right past closed or left past fully open.
    val newVal = (offsetX.value + delta).coerceIn(-actionWidthPx, 0f)
    offsetX.snapTo(newVal)
}
