/*
 * Stores three fixed composable lambdas on a singleton so each is created once and reused: a title
 * meaning broadcast statistics, a back-arrow icon, and a RowScope label meaning load more for
 * button content.
 */
package ru.calneria.app.ui.chats.broadcast

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable content for the broadcast statistics screen.
object ComposableSingletonsTopicStatsScreenKt {
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-1`: @Composable () -> Unit =
        @Composable {
            Text("Статистика трансляции")
        }

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts, and its content
     * description gives screen readers the word for back.
     */
    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-2`: @Composable () -> Unit =
        @Composable {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
        }

    @Suppress("ktlint:standard:function-naming")
    internal val `lambda-3`: @Composable RowScope.() -> Unit =
        @Composable {
            Text("Загрузить ещё")
        }
}
