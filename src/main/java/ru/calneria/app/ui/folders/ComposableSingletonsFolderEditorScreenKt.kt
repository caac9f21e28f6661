/*
 * Keeps the fixed pieces of the folder editor screen as composable lambdas held by a singleton
 * object: a back arrow, two section headings, add-chat and exclude-chat button bodies, a close
 * icon and button, and a picker title. Each one is created once with the object and reused after
 * that. The receiver type shows where a lambda fits: plain lambdas go into icon and title slots,
 * RowScope lambdas into button bodies, and LazyItemScope lambdas become single items of a lazy
 * list.
 */
@file:Suppress("TestFunctionName")

package ru.calneria.app.ui.folders

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsFolderEditorScreenKt {
    /**
     * Uses the auto-mirrored arrow, so it points the other way in right-to-left layouts.
     */
    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(text = "Какие типы чатов включить")
    }

    /**
     * The icon has no content description because the text beside it already names the action. The
     * 4 dp spacer keeps the icon and the text apart.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.size(4.dp))
        Text(text = "Добавить чат")
    }

    internal val lambda_4: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(text = "Исключить типы")
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
        )
        Spacer(modifier = Modifier.size(4.dp))
        Text(text = "Исключить чат")
    }

    internal val lambda_6: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Убрать",
        )
    }

    internal val lambda_7: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть")
    }

    internal val lambda_8: @Composable () -> Unit = {
        Text(text = "Выберите чат")
    }
}
