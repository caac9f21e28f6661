/*
 * Supplies the four expiry choices as dropdown menu items. Each click writes its code into the
 * shared expiry state, which ExpLabel reads to show the choice. It also sets the expanded flag to
 * false so the menu closes.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ExpMenuItems(
    private val expDelegate: MutableState<String>,
    private val expExpDelegate: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // The empty code stands for no expiry, and ExpLabel shows it through its else branch.
        DropdownMenuItem(onClick = {
            expDelegate.value = ""
            expExpDelegate.value = false
        }, text = { Text("Без срока") })
        DropdownMenuItem(onClick = {
            expDelegate.value = "day"
            expExpDelegate.value = false
        }, text = { Text("День") })
        DropdownMenuItem(onClick = {
            expDelegate.value = "week"
            expExpDelegate.value = false
        }, text = { Text("Неделя") })
        DropdownMenuItem(onClick = {
            expDelegate.value = "month"
            expExpDelegate.value = false
        }, text = { Text("Месяц") })
    }
}
