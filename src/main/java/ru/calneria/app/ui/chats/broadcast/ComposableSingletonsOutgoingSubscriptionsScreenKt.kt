/*
 * Keeps seven fixed pieces of composable UI as vals on one object, each created once and reused
 * wherever it is read. The Russian labels cover unsubscribing, cancelling, a confirmation question
 * and a note that new posts stop arriving while delivered ones stay in the chat. Those typed as
 * RowScope extensions can only run inside a row scope, the receiver Material3 buttons give their
 * content, and the rest fit receiver-less slots.
 */
package ru.calneria.app.ui.chats.broadcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Static composable content for the outgoing subscriptions screen.
object ComposableSingletonsOutgoingSubscriptionsScreenKt {
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-1`: @Composable () -> Unit =
        @Composable {
            Text("Подписки на трансляции")
        }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-2`: @Composable () -> Unit =
        @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }

    /**
     * Colors the label with the theme's error color, looked up at composition time, whereas
     * lambda-7 shows the same word at 12 sp in the default text color.
     */
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-3`: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Отписаться", color = MaterialTheme.colorScheme.error)
        }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-4`: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Отмена")
        }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-5`: @Composable () -> Unit =
        @Composable {
            Text("Отписаться от трансляции?")
        }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-6`: @Composable () -> Unit =
        @Composable {
            Text(
                "Новые посты больше не будут приходить. Уже доставленные посты останутся в чате.",
            )
        }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-7`: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Отписаться", fontSize = 12.sp)
        }
}
