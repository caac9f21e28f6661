/*
 * Label for the price save button. Reading priceSaving.value during composition makes the text
 * switch between an in-progress message and the save-price text as the state changes.
 */
package ru.calneria.app.ui.blogs.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class PriceSaveLabel(
    private val priceSaving: State<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            if (priceSaving.value) {
                "Сохранение…"
            } else {
                "Сохранить цену"
            },
        )
    }
}
