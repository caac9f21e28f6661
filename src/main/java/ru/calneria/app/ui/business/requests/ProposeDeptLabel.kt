/*
 * Shows a label asking the user to propose a department by dept_id.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ProposeDeptLabel() { Text("Предложить отдел (dept_id)") }
