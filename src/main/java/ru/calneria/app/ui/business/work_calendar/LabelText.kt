/*
 * Shows a label string as plain, unstyled Material 3 text.
 */
package ru.calneria.app.ui.business.work_calendar

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LabelText(label: String) {
    Text(label)
}
