/*
 * Shows the question "Удалить навсегда?" (Delete forever?) when invoked as a composable.
 */
package ru.calneria.app.ui.docs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteForeverQuestion {
    @Composable
    operator fun invoke() {
        Text("Удалить навсегда?")
    }
}
