/*
 * Shows a friend request's displayName as text, or its userId when displayName is empty, the same
 * way FriendItemName does.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FriendRequestName(
    private val request: FriendRequestItem,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            text = request.displayName.ifEmpty { request.userId },
        )
    }
}
