/*
 * Keeps the constant back icons and the unban and unmute button labels for the sanctions list
 * screens as reusable composable lambdas in one object.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSanctionsListScreensKt {
    @JvmField
    internal var lambda1: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    @JvmField
    internal var lambda2: @Composable (RowScope.() -> Unit) = @Composable {
        // The RowScope receiver lets this label serve directly as a button's content slot.
        Text(text = "Разбанить")
    }

    /**
     * This has the same content as lambda1 but is a separate instance, so reassigning one back
     * icon leaves the other unchanged.
     */
    @JvmField
    internal var lambda3: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    @JvmField
    internal var lambda4: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Размьютить")
    }
}
