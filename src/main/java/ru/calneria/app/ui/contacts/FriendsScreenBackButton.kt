/*
 * Draws a back button: an IconButton that calls onBack on each tap and shows an arrow character as
 * text instead of an icon.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class FriendsScreenBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onBack) {
            Text("←")
        }
    }
}
