/*
 * Keeps a composable that renders the fixed Russian position label text.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val PositionLabel: @Composable () -> Unit = @Composable {
    Text("Должность")
}
