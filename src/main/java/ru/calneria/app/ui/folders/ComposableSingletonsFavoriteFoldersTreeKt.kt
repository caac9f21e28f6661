/*
 * Holds the fixed labels and icons for the favorite folders tree as composable lambdas kept in
 * fields of a singleton object. Each field is built once, when the object is first used, and is
 * then reused, so callers always get the same lambda instance rather than a fresh one. Lambdas
 * with a RowScope receiver fit row-shaped content slots such as button bodies, while the plain
 * ones fit icon, title or label slots. Apart from their fixed text and icons, these lambdas read
 * only the current Material theme.
 */
@file:Suppress("TestFunctionName")

package ru.calneria.app.ui.folders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsFavoriteFoldersTreeKt {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val lambda_3: @Composable () -> Unit = {
        Text(text = "Удалить подпапку?")
    }

    /**
     * Carries its own content description because this lambda draws no text beside the icon.
     */
    internal val lambda_4: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Создать подпапку",
        )
    }

    /**
     * The arrows are drawn as text glyphs rather than icons. Their style is looked up from
     * MaterialTheme each time the lambda composes, so the shared instance still follows the active
     * theme.
     */
    internal val lambda_5: @Composable () -> Unit = {
        Text(
            text = "↑",
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val lambda_6: @Composable () -> Unit = {
        Text(
            text = "↓",
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val lambda_7: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Переименовать",
        )
    }

    /**
     * The error color from the current color scheme sets the delete icon apart from the neutral
     * edit icon.
     */
    internal val lambda_8: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Удалить",
            tint = MaterialTheme.colorScheme.error,
        )
    }

    internal val lambda_9: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Добавить вложенную",
        )
    }

    internal val lambda_10: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить")
    }

    internal val lambda_11: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    internal val lambda_12: @Composable () -> Unit = {
        Text(text = "Название")
    }
}
