/*
 * Keeps one shared composable lambda that draws the filled Notifications icon with a fixed content
 * description; it captures nothing, so a single instance serves every caller.
 */
package ru.calneria.app.ui.chats.join_requests

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsJoinBellBadgeKt {
    internal val lambda_1: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Notifications, contentDescription = "\u0417\u0430\u044f\u0432\u043a\u0438 \u043d\u0430 \u0432\u0441\u0442\u0443\u043f\u043b\u0435\u043d\u0438\u0435")
    }
}
