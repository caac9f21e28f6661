/*
 * Keeps the constant content of the contacts screen: a bold "Контакты" title, a back arrow, a
 * group-management icon and an "Все" label. Each is wrapped once by composableLambdaInstance when
 * the object loads and is then reused unchanged on every recomposition.
 */
package ru.calneria.app.ui.contacts

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.font.FontWeight

internal object `ComposableSingletons$ContactsScreenKt` {
    /**
     * FontWeight.Bold is applied here rather than through the theme's typography, so only this
     * title is emboldened.
     */
    @JvmField
    var lambda_1: @Composable () -> Unit = composableLambdaInstance(
        -1557881802, false,
        @Composable { Text("Контакты", fontWeight = FontWeight.Bold) }
    ) as @Composable () -> Unit

    @JvmField
    var lambda_2: @Composable () -> Unit = composableLambdaInstance(
        -146177417, false,
        @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад") }
    ) as @Composable () -> Unit

    /**
     * Icons.Default.Group comes from the extended Material icon set, not the core one. Its
     * description ("Group management") is what accessibility services announce.
     */
    @JvmField
    var lambda_3: @Composable () -> Unit = composableLambdaInstance(
        158387400, false,
        @Composable { Icon(Icons.Default.Group, contentDescription = "Управление группами") }
    ) as @Composable () -> Unit

    @JvmField
    var lambda_4: @Composable () -> Unit = composableLambdaInstance(
        -75229404, false,
        @Composable { Text("Все") }
    ) as @Composable () -> Unit
}
