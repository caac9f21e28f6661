/*
 * Offers the two kind choices as dropdown items. Each click stores its code in the shared kind
 * state, then sets the expanded flag to false to close the menu.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class KindMenuItems(
    private val kindDelegate: MutableState<String>,
    private val kindExpDelegate: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // This code must match the check in KindLabel, or the label falls back to the public text.
        DropdownMenuItem(onClick = {
            kindDelegate.value = "one_time"
            kindExpDelegate.value = false
        }, text = { Text("Одноразовая") })
        DropdownMenuItem(onClick = {
            kindDelegate.value = "public"
            kindExpDelegate.value = false
        }, text = { Text("Публичная") })
    }
}
