/*
 * Keeps one shared instance per composable lambda for document viewing, so passing them to slots
 * never builds a fresh lambda. The lambdas supply icons for back, comments, versions, change
 * history, access and delete, and a start-writing placeholder. They also supply delete and cancel
 * labels and the title and body of a delete confirmation, which says the document goes to the
 * trash for 30 days.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsDocViewerScreen {

    internal val `lambda-1`: @Composable () -> Unit = @Composable {
        // AutoMirrored icons flip horizontally in right-to-left layouts, while the Icons.Default
        // ones below, such as History, Lock and Delete, do not.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    internal val `lambda-2`: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.Comment, contentDescription = "Комментарии")
    }

    internal val `lambda-3`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.History, contentDescription = "Версии")
    }

    internal val `lambda-4`: @Composable () -> Unit = @Composable {
        Icon(Icons.AutoMirrored.Filled.Article, contentDescription = "История изменений")
    }

    internal val `lambda-5`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Lock, contentDescription = "Доступ")
    }

    internal val `lambda-6`: @Composable () -> Unit = @Composable {
        Icon(Icons.Default.Delete, contentDescription = "Удалить")
    }

    internal val `lambda-7`: @Composable () -> Unit = @Composable {
        Text("Начните писать...")
    }

    /**
     * This field and the next take RowScope as receiver so they fit a button's content slot; the
     * other fields are plain () -> Unit.
     */
    internal val `lambda-8`: @Composable RowScope.() -> Unit = @Composable {
        Text("Удалить")
    }

    internal val `lambda-9`: @Composable RowScope.() -> Unit = @Composable {
        Text("Отмена")
    }

    internal val `lambda-10`: @Composable () -> Unit = @Composable {
        Text("Удалить документ?")
    }

    internal val `lambda-11`: @Composable () -> Unit = @Composable {
        Text("Документ попадёт в корзину на 30 дней.")
    }
}
