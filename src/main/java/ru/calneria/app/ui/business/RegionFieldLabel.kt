/*
 * Composable that renders the fixed label text "Регион" for a field.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RegionFieldLabel(): Unit {
    Text("Регион")
}
