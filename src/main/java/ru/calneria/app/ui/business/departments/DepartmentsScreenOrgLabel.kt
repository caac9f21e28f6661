/*
 * Shows the organisation name after a fixed prefix, limited to one line.
 */
package ru.calneria.app.ui.business.departments

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun DepartmentsScreenOrgLabel(org: String) {
    Text(
        text = "Структура · $org",
        maxLines = 1,
    )
}
