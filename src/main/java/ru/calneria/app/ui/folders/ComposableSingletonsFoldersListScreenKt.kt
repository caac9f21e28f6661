/*
 * Supplies the static pieces of the folders list screen as composable lambdas stored in a
 * singleton object. These are the title and back arrow, two section labels, an empty-list message,
 * a new-folder button body, a divider, a settings heading, delete confirmation texts, up and down
 * arrows, and edit and delete icons. Because each field is set once, when the object initializes,
 * the same lambda instance is handed out on every use. The receiver type tells where a lambda
 * fits: LazyItemScope ones are list items, RowScope ones are button bodies, and the rest go into
 * plain slots.
 */
@file:Suppress("TestFunctionName")

package ru.calneria.app.ui.folders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

object ComposableSingletonsFoldersListScreenKt {
    internal val lambda_1: @Composable () -> Unit = {
        Text(text = "Папки", fontWeight = FontWeight.Bold)
    }

    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    internal val lambda_3: @Composable () -> Unit = {
        Text(text = "Каналы и переписки")
    }

    internal val lambda_4: @Composable () -> Unit = {
        Text(text = "Избранное")
    }

    /**
     * States that no folders exist yet. Its 16 dp padding and muted onSurfaceVariant color are
     * applied here, so the list item needs no wrapper.
     */
    internal val lambda_5: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Папок ещё нет.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * The icon is decorative with no description, since the text names the action. The gap here is
     * 6 dp, wider than the 4 dp used on the editor screen.
     */
    internal val lambda_6: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.size(6.dp))
        Text(text = "Новая папка")
    }

    internal val lambda_7: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    internal val lambda_8: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Общие настройки полосы",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleSmall,
        )
    }

    internal val lambda_9: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить")
    }

    internal val lambda_10: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val lambda_11: @Composable () -> Unit = {
        Text(text = "Удалить папку?")
    }

    /**
     * The up and down arrows are text glyphs in titleMedium, matching the arrows in the favorite
     * folders tree.
     */
    internal val lambda_12: @Composable () -> Unit = {
        Text(
            text = "↑",
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val lambda_13: @Composable () -> Unit = {
        Text(
            text = "↓",
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val lambda_14: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Редактировать",
        )
    }

    /**
     * Tinted with the theme error color so that delete stands apart from the neutral edit icon.
     */
    internal val lambda_15: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Удалить",
            tint = MaterialTheme.colorScheme.error,
        )
    }
}
