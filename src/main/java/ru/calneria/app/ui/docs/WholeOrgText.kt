/*
 * Shows "Вся организация" (Whole organization) when invoked as a composable.
 */
package ru.calneria.app.ui.docs

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object WholeOrgText {
    @Composable
    operator fun invoke() {
        Text("Вся организация")
    }
}
