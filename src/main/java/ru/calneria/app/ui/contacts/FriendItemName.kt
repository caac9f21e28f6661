/*
 * Shows a friend's name as text, using its userId instead whenever displayName is empty.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FriendItemName(
    private val friend: FriendItem,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = friend.displayName.ifEmpty { friend.userId },
        )
    }
}
