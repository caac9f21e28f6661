/*
 * Keeps three composable bodies as shared object fields, each drawing one fixed Russian label
 * inside a row-scoped slot such as a button's content.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object RollbackPreviewDialogComposables {
    internal val `lambda-1`: @Composable RowScope.() -> Unit =
        { Text("Откатить...") }

    internal val `lambda-2`: @Composable RowScope.() -> Unit =
        { Text("Подтверждаю откат") }

    internal val `lambda-3`: @Composable RowScope.() -> Unit =
        { Text("Отмена") }
}
