/*
 * Shows the kind value from shared state as a Russian label in a row slot. Only the exact
 * "one_time" code gets the one-time label, and every other value shows the public one.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class KindLabel(private val kindDelegate: MutableState<String>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(if (kindDelegate.value == "one_time") "Одноразовая" else "Публичная")
    }
}
