/*
 * Provides the fixed content of the friends screen: a title and back arrow, the labels "Друзья",
 * "Ко мне" and "Мои", empty-list placeholder rows, remove, accept and decline button labels, and a
 * muted "ожидает" marker. Each value is wrapped once by composableLambdaInstance at object load
 * and reused afterwards. The placeholders take a LazyItemScope receiver so they match a lazy list
 * item's content type. The button labels take a RowScope receiver to match a button's content
 * slot.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$FriendsScreenKt` {
    @JvmField
    var lambda_1: @Composable () -> Unit = composableLambdaInstance(
        1284688507, false,
        @Composable { Text("Друзья") }
    ) as @Composable () -> Unit

    @JvmField
    var lambda_2: @Composable () -> Unit = composableLambdaInstance(
        -193983846, false,
        @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
    ) as @Composable () -> Unit

    /**
     * This shows the same "Friends" text as lambda_1, but it is a separate instance with its own
     * key.
     */
    @JvmField
    var lambda_3: @Composable () -> Unit = composableLambdaInstance(
        -1869062080, false,
        @Composable { Text("Друзья") }
    ) as @Composable () -> Unit

    @JvmField
    var lambda_4: @Composable () -> Unit = composableLambdaInstance(
        415035767, false,
        @Composable { Text("Ко мне") }
    ) as @Composable () -> Unit

    @JvmField
    var lambda_5: @Composable () -> Unit = composableLambdaInstance(
        -142948296, false,
        @Composable { Text("Мои") }
    ) as @Composable () -> Unit

    /**
     * The block names its LazyItemScope parameter _ and ignores it, because the receiver exists
     * only to give the lambda the item content type. The 16 dp padding and onSurfaceVariant colour
     * render "No friends" as muted text rather than as a normal row.
     */
    @JvmField
    var lambda_6: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        -406557235, false,
        @Composable { _: LazyItemScope ->
            Text(
                "Нет друзей",
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * The RowScope parameter is unused. It only gives this "Remove" label the receiver type a
     * button's content expects.
     */
    @JvmField
    var lambda_7: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1688151115, false,
        @Composable { _: RowScope -> Text("Удалить") }
    ) as @Composable RowScope.() -> Unit

    /**
     * This uses the same padding and muted colour as the empty friends row, shown when the
     * incoming list has nothing ("No incoming").
     */
    @JvmField
    var lambda_8: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        -1269451274, false,
        @Composable { _: LazyItemScope ->
            Text(
                "Нет входящих",
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * The "Accept" and the following "Decline" labels are separate RowScope lambdas, so each can
     * fill its own button.
     */
    @JvmField
    var lambda_9: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1417968579, false,
        @Composable { _: RowScope -> Text("Принять") }
    ) as @Composable RowScope.() -> Unit

    @JvmField
    var lambda_10: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -1978679692, false,
        @Composable { _: RowScope -> Text("Отклонить") }
    ) as @Composable RowScope.() -> Unit

    /**
     * This is the empty-state row for the outgoing list ("No outgoing"), styled like the two
     * placeholders above it.
     */
    @JvmField
    var lambda_11: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        1069369109, false,
        @Composable { _: LazyItemScope ->
            Text(
                "Нет исходящих",
                Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    ) as @Composable LazyItemScope.() -> Unit

    /**
     * The "pending" marker reads onSurfaceVariant during composition, so it always takes the
     * active theme's muted colour.
     */
    @JvmField
    var lambda_12: @Composable () -> Unit = composableLambdaInstance(
        -1561223303, false,
        @Composable { Text("ожидает", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    ) as @Composable () -> Unit
}
