package ru.calneria.app.ui.chats.broadcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Static composable content for the subscribe-to-broadcast dialog. Nothing here captures state, so
 * each instance is shared.
 */
object ComposableSingletonsSubscribeBroadcastDialogKt {
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-1`: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Отмена")
        }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-2`: @Composable () -> Unit =
        @Composable {
            Text("Подписать на трансляцию")
        }

    /**
     * This is a fixed literal with nothing captured, so no real link ever appears here.
     */
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-3`: @Composable () -> Unit =
        @Composable {
            Text(
                "calneria://broadcast/...",
            )
        }
}
