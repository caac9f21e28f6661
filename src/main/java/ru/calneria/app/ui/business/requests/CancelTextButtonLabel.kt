/*
 * Shows the text "Отмена" (Cancel); the RowScope receiver lets it sit in button content.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CancelTextButtonLabel() { Text("Отмена") }
