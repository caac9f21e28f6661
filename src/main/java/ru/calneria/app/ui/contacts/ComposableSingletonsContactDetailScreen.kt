/*
 * Holds the fixed parts of the contact detail screen: a back arrow, a close icon for removing a
 * contact from a group ("Убрать из группы"), a plain add icon, and the "В группу", "Закрыть" and
 * "Добавить в группу" labels. Each field is built once, when the object is first loaded. The same
 * instance is then handed out on every recomposition, so no new lambda is allocated each time.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$ContactDetailScreenKt` {
    /**
     * The Russian contentDescription ("Back") is the text accessibility services announce for this
     * arrow.
     */
    @JvmField
    var lambda_1: @Composable () -> Unit = composableLambdaInstance(
        1431269414, false,
        @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
    ) as @Composable () -> Unit

    @JvmField
    var lambda_2: @Composable () -> Unit = composableLambdaInstance(
        2030503693, false,
        @Composable { Icon(Icons.Default.Close, contentDescription = "Убрать из группы") }
    ) as @Composable () -> Unit

    @JvmField
    var lambda_3: @Composable () -> Unit = composableLambdaInstance(
        -1535006540, false,
        @Composable { Text("В группу") }
    ) as @Composable () -> Unit

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services announce
     * nothing for it.
     */
    @JvmField
    var lambda_4: @Composable () -> Unit = composableLambdaInstance(-832352751, false,
        @Composable { Icon(Icons.Default.Add, contentDescription = null) }) as @Composable () -> Unit

    /**
     * This is a plain function literal, not wrapped by composableLambdaInstance. Its RowScope
     * receiver matches a row content slot such as a Material3 button's content.
     */
    @JvmField
    var lambda_5: @Composable RowScope.() -> Unit = { Text("Закрыть") }

    @JvmField
    var lambda_6: @Composable () -> Unit = composableLambdaInstance(
        -151757388, false,
        @Composable { Text("Добавить в группу") }
    ) as @Composable () -> Unit
}
