/*
 * Holds fixed composable lambdas for a task-creation form: a screen title, a back-arrow icon, text
 * labels for its input fields and a label for sending the task. Each is built once as an object
 * property, so the same instance is reused wherever it is passed.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object CreateTaskScreenKt {
    val lambda1: @Composable () -> Unit = {
        Text(text = "Новая задача")
    }

    /**
     * The content description gives screen readers a spoken name for the arrow, which shows no
     * visible text.
     */
    val lambda2: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    val lambda3: @Composable () -> Unit = {
        Text(text = "Название *")
    }

    val lambda4: @Composable () -> Unit = {
        Text(text = "Описание")
    }

    val lambda5: @Composable () -> Unit = {
        Text(text = "Исполнитель (ИНН или имя)")
    }

    val lambda6: @Composable () -> Unit = {
        Text(text = "Дедлайн")
    }

    val lambda7: @Composable () -> Unit = {
        Text(text = "Вознаграждение")
    }

    /**
     * The RowScope receiver lets this lambda go straight into a slot that expects row-scoped
     * content, such as the content of a Material 3 Button.
     */
    val lambda8: @Composable RowScope.() -> Unit = {
        Text(text = "Отправить задание")
    }
}
