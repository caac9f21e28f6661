/*
 * Shows the fixed text "Видимость категории" (category visibility) with default styling.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun CategoryVisibilityLabel() { Text("Видимость категории") }
