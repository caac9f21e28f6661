/*
 * Holds fixed pieces of the action-log screen's UI as composable lambdas kept in static fields, so
 * callers can read one shared instance instead of creating a new lambda on each recomposition.
 * None of them captures state. Each only emits a text or an icon with a hard-coded Russian label.
 * Entries with a RowScope receiver fit row-shaped content slots such as Material3 button bodies.
 * The rest fit plain slots like titles, icons and placeholders.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAdminLogScreenKt {
    @JvmField
    internal var lambda1: @Composable (() -> Unit) = @Composable {
        Text(text = "Лог действий")
    }

    @JvmField
    internal var lambda2: @Composable (() -> Unit) = @Composable {
        // The auto-mirrored arrow flips horizontally in right-to-left layouts. Its description is
        // what screen readers announce for the back action.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    @JvmField
    internal var lambda3: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Загрузить ещё")
    }

    @JvmField
    internal var lambda4: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Откатить")
    }

    @JvmField
    internal var lambda5: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Отмена")
    }

    @JvmField
    internal var lambda6: @Composable (() -> Unit) = @Composable {
        Text(text = "Откатить действие?")
    }

    @JvmField
    internal var lambda7: @Composable (() -> Unit) = @Composable {
        Icon(
            imageVector = Icons.Default.Clear,
            contentDescription = "Очистить",
        )
    }

    @JvmField
    internal var lambda8: @Composable (() -> Unit) = @Composable {
        Text(text = "Поиск по тексту…")
    }

    @JvmField
    internal var lambda9: @Composable (() -> Unit) = @Composable {
        // A null description marks this search icon as decorative, so accessibility services skip
        // it.
        Icon(
            imageVector = Icons.Default.Search,
            contentDescription = null,
        )
    }

    @JvmField
    internal var lambda10: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "Сбросить все")
    }
}
