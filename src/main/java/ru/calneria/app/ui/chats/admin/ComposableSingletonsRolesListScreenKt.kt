/*
 * Supplies the constant pieces of the roles list screen as composable lambdas held in fields of
 * one object. These cover the title, toolbar icons, reorder and edit controls, a base-role marker
 * and the texts of the delete confirmation. Each lambda only emits a single Text or Icon and
 * captures no state, so callers can pass the same instance on every recomposition. The
 * RowScope-typed entries fit row content slots such as Material3 button bodies, while the rest
 * fill plain icon and text slots.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsRolesListScreenKt {
    @JvmField
    internal var lambda1: @Composable (() -> Unit) = @Composable {
        Text(text = "Роли")
    }

    @JvmField
    internal var lambda2: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    @JvmField
    internal var lambda3: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.History,
            contentDescription = "Лог действий",
        )
    }

    @JvmField
    internal var lambda4: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Создать роль",
        )
    }

    @JvmField
    internal var lambda5: @Composable (RowScope.() -> Unit) = @Composable {
        // The destructive action uses the theme's error color. It is read at composition, so it
        // follows whichever color scheme is current.
        Text(
            text = "Удалить",
            color = MaterialTheme.colorScheme.error,
        )
    }

    @JvmField
    internal var lambda6: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Отмена")
    }

    @JvmField
    internal var lambda7: @Composable (() -> Unit) = @Composable {
        Text(text = "Удалить роль?")
    }

    @JvmField
    internal var lambda8: @Composable (() -> Unit) = @Composable {
        Text(text = "базовая")
    }

    @JvmField
    internal var lambda9: @Composable (() -> Unit) = @Composable {
        // Both reorder arrows are shrunk to 18 dp, below the usual 24 dp icon size. Their
        // descriptions tell screen readers which way the move goes.
        Icon(
            imageVector = Icons.Default.ArrowUpward,
            contentDescription = "Вверх",
            modifier = Modifier.size(18.dp),
        )
    }

    @JvmField
    internal var lambda10: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.ArrowDownward,
            contentDescription = "Вниз",
            modifier = Modifier.size(18.dp),
        )
    }

    @JvmField
    internal var lambda11: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Редактировать",
        )
    }

    @JvmField
    internal var lambda12: @Composable (() -> Unit) = @Composable {
        // Tinting with the error color overrides the default content color and matches the red
        // delete label in lambda5.
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Удалить",
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
