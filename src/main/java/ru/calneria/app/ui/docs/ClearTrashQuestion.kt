/*
 * Shows the question "Очистить корзину?" (Clear the trash?) when invoked as a composable.
 */
package ru.calneria.app.ui.docs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ClearTrashQuestion {
    @Composable
    operator fun invoke() {
        Text("Очистить корзину?")
    }
}
