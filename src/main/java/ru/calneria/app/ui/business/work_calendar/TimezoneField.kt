/*
 * Renders a timezone text field that anchors an exposed dropdown. The typed text is both the
 * stored value and the menu filter. tzMenuOpen is shared by the icon, the menu and its items, and
 * is cleared on dismissal or selection.
 */
package ru.calneria.app.ui.business.work_calendar

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.TimezoneField(
    timezone: MutableState<String>,
    enabled: MutableState<Boolean>,
    tzMenuOpen: MutableState<Boolean>
) {
    OutlinedTextField(
        value = timezone.value,
        onValueChange = { timezone.value = it.trim() },
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(),
        enabled = enabled.value,
        label = { LabelText("Часовой пояс") },
        trailingIcon = { TimezoneTrailingIcon(tzMenuOpen) }
    )

    ExposedDropdownMenu(
        expanded = tzMenuOpen.value,
        onDismissRequest = { tzMenuOpen.value = false }
    ) {
        TimezoneMenuItems(timezone, tzMenuOpen)
    }
}
