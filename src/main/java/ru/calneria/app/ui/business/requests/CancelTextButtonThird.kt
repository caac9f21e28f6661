/*
 * Shows the plain text "Отмена" (Cancel) with default styling; callable only inside a RowScope.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.CancelTextButtonThird() { Text("Отмена") }
