/*
 * Shows the name's length out of 64, so a 10-character name reads "10/64"; length counts UTF-16
 * code units.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NameCounterText(
    private val name: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text("${name.length}/64")
    }
}
