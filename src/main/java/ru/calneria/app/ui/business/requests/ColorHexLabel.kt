/*
 * Shows the label "Цвет (#RRGGBB)", asking for a six-digit hex colour.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ColorHexLabel() { Text("Цвет (#RRGGBB)") }
