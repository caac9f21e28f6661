/*
 * Animates a swiped chat list item's horizontal offset back to zero over 200 milliseconds.
 */
package ru.calneria.app.ui.chats

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun swipeableChatListItemResetOffset1(offsetX: Animatable<Float, AnimationVector1D>) {
    offsetX.animateTo(0f, tween(200))
}
