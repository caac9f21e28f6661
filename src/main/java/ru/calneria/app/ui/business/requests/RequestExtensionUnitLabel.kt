/*
 * Shows the unit label beside a Row's input: working days when requestExtensionUnit returns
 * "days", and hours for any other value.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.requestExtensionUnitLabel(unitState: MutableState<String>) {
    Text(if (requestExtensionUnit(unitState) == "days") "раб. дней" else "часов")
}
