/*
 * Builds a lazy-list item lambda that draws a ToggleRow for the diagnostic file log from the
 * shared loggingEnabled state. Its remembered callback passes each new value to
 * DebugLog.setEnabled and then stores it in that state.
 */
package ru.calneria.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.calneria.app.util.DebugLog

// Settings list item that switches the diagnostic file log on and off.
internal fun LoggingToggleItem(
    loggingEnabled: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    ToggleRow(
        Icons.Default.BugReport,
        "Логирование",
        "Записывать диагностический лог в файл",
        loggingEnabled.value,
        true,
        remember {
            { enabled: Boolean ->
                DebugLog.setEnabled(enabled)
                // Writing the state makes the row recompose, so the switch shows the new value.
                loggingEnabled.value = enabled
            }
        },
    )
}
