package ru.calneria.app.ui.polls

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Отображает подпись с заданным текстом.
 *
 * @param label текст подписи.
 */
@Composable
internal fun pollCreateLabelText(label: String) {
    Text(label)
}
