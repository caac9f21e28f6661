/*
 * Shows the overdue count as plain integer text on a single KPI card.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SummaryKpiOverdue(private val overdue: Int) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        KpiCard("Просрочено", overdue.toString())
    }
}
