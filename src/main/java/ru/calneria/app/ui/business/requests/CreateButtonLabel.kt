/*
 * Shows "Создать" (Create) as text; the RowScope receiver limits calls to row content.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.CreateButtonLabel() { Text("Создать") }
