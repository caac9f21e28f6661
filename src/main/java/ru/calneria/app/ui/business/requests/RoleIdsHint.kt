/*
 * Shows a hint asking for role IDs separated by commas.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RoleIdsHint() { Text("Role IDs через запятую") }
