package ru.calneria.app.ui.polls

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Отображает текст варианта (1-based).
 *
 * @param index индекс варианта.
 */
@Composable
internal fun pollCreateVariantText(index: Int) {
    // index is 0-based, so index 0 is shown as variant 1.
    Text(text = "Вариант ${index + 1}")
}
