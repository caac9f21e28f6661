/*
 * Shows a fixed hint followed by the title's length out of 64, so a 20-character title ends with
 * "20/64".
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class TitleCounterText(
    private val title: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            "Показывается под именем в сообщениях. ${title.length}/64",
        )
    }
}
