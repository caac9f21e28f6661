/*
 * Shows the text "Отмена" (Cancel) and needs a RowScope receiver, as button content provides.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.CancelTextButtonSecond() { Text("Отмена") }
