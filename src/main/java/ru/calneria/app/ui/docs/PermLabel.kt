/*
 * Shows the permission code from shared state in a row slot, passing it through permLabel to get
 * the displayed text.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class PermLabel(private val permDelegate: MutableState<String>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(permLabel(permDelegate.value))
    }
}
