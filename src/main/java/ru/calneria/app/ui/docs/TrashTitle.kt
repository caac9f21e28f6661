/*
 * Shows "Корзина" (Trash) when invoked as a composable.
 */
package ru.calneria.app.ui.docs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TrashTitle {
    @Composable
    operator fun invoke() {
        Text("Корзина")
    }
}
