/*
 * Detects taps in a pointer input scope and does nothing with them.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Перехватывает тапы пустым обработчиком.
 */
internal suspend fun PointerInputScope.ignoreTaps() {
    detectTapGestures(onTap = { })
}
