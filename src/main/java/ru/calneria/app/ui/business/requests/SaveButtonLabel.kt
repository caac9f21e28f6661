/*
 * Shows "Сохранить" (Save) as text; needs a RowScope receiver, as button content provides.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SaveButtonLabel() { Text("Сохранить") }
