/*
 * Renders the expiry value from a shared MutableState as a Russian label in a row slot, and
 * recomposes when that state changes.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ExpLabel(private val expDelegate: MutableState<String>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        val s = expDelegate.value
        // Any value other than day, week or month falls to the no-expiry label.
        val s1 = when (s) {
            "day" -> "День"
            "week" -> "Неделя"
            "month" -> "Месяц"
            else -> "Без срока"
        }
        Text(s1)
    }
}
