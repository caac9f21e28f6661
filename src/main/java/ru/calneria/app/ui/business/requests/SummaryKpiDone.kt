/*
 * Shows the done count with pct in parentheses on one KPI card; for example, done 7 and pct 70
 * show as "7 (70%)".
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SummaryKpiDone(private val done: Int, private val pct: Int) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        KpiCard("Выполнено", "$done ($pct%)")
    }
}
