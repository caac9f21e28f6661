/*
 * Supplies the constant content of the contact groups screen: a bold title, back, add, edit and
 * delete icons, a "Удалить группу?" confirmation title with delete and cancel buttons, and a
 * "Название" label. Each field is created once at object initialisation and then shared across
 * recompositions. The delete icon and delete label read MaterialTheme.colorScheme.error only when
 * they run, so they follow whatever theme is active where they are placed.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

internal object `ComposableSingletons$ContactGroupsScreenKt` {
    @JvmField
    var lambda_1: @Composable () -> Unit = composableLambdaInstance(
        1596325541, false,
        @Composable { Text("Группы контактов", fontWeight = FontWeight.Bold) }
    ) as @Composable () -> Unit

    @JvmField
    var lambda_2: @Composable () -> Unit = composableLambdaInstance(
        -471297498, false,
        @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
    ) as @Composable () -> Unit

    @JvmField
    var lambda_3: @Composable () -> Unit = composableLambdaInstance(
        1771500526, false,
        @Composable { Icon(Icons.Default.Add, contentDescription = "Новая группа") }
    ) as @Composable () -> Unit

    @JvmField
    var lambda_4: @Composable () -> Unit = composableLambdaInstance(
        -1384534471, false,
        @Composable { Icon(Icons.Default.Edit, contentDescription = "Редактировать") }
    ) as @Composable () -> Unit

    /**
     * The error tint is looked up inside the lambda, not when the field is created.
     * MaterialTheme.colorScheme is a composable getter and can only be read during composition.
     */
    @JvmField
    var lambda_5: @Composable () -> Unit = composableLambdaInstance(
        540082480, false,
        @Composable { Icon(Icons.Default.Delete, contentDescription = "Удалить", tint = MaterialTheme.colorScheme.error) }
    ) as @Composable () -> Unit

    /**
     * It has a RowScope receiver, which fits a button's content row. It uses the same error colour
     * as the delete icon above so the destructive action reads consistently.
     */
    @JvmField
    var lambda_6: @Composable RowScope.() -> Unit = { Text("Удалить", color = MaterialTheme.colorScheme.error) }

    /**
     * This is a plain lambda showing "Cancel". The field at lambda_9 shows identical text but is a
     * separate object.
     */
    @JvmField
    var lambda_7: @Composable RowScope.() -> Unit = { Text("Отмена") }

    /**
     * This is a parameterless composable, suited to a dialog title slot that takes no receiver.
     */
    @JvmField
    var lambda_8: @Composable () -> Unit = composableLambdaInstance(
        -1868327797, false,
        @Composable { Text("Удалить группу?") }
    ) as @Composable () -> Unit

    @JvmField
    var lambda_9: @Composable RowScope.() -> Unit = { Text("Отмена") }

    /**
     * The "Name" text has no receiver and no styling, so it fits a text field's label slot.
     */
    @JvmField
    var lambda_10: @Composable () -> Unit = composableLambdaInstance(
        -755701798, false,
        @Composable { Text("Название") }
    ) as @Composable () -> Unit
}
