/*
 * Shows a single tab's title as plain text inside a Tab.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TabTitle(
    private val title: String,
) {
    @Composable
    operator fun invoke() {
        Text(title)
    }
}
