/*
 * Displays a title string in bold; the string is fixed at construction.
 */
package ru.calneria.app.ui.interests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

class InterestsPickerTitleContent(
    private val title: String,
) {
    @Composable
    fun Content() {
        Text(
            text = title,
            fontWeight = FontWeight.Bold
        )
    }
}
