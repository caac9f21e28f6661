/*
 * Keeps composable lambdas as single shared values, so callers reuse the same instances instead of
 * building new ones on each recomposition; they supply the picker's icons and a Cancel label.
 */
package ru.calneria.app.ui.interests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object InterestsPickerScreenSingletons {
    /**
     * The back button uses this arrow; the auto-mirrored icon flips in right-to-left layouts, and
     * its Russian description means Back.
     */
    val lambda1: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
        )
    }

    /**
     * The RowScope receiver lets it fill a button's content slot; the label is Russian for Cancel.
     */
    val lambda2: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * The move-up, move-down and remove icons are fixed at 18dp, smaller than the back arrow.
     */
    val lambda3: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowUpward,
            contentDescription = "Выше",
            modifier = Modifier.size(18.dp)
        )
    }

    val lambda4: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowDownward,
            contentDescription = "Ниже",
            modifier = Modifier.size(18.dp)
        )
    }

    val lambda5: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Убрать",
            modifier = Modifier.size(18.dp)
        )
    }
}
