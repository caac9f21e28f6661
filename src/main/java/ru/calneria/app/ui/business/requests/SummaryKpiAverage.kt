/*
 * Shows avg as plain integer text on a KPI card whose label is "average (min)".
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SummaryKpiAverage(private val avg: Int) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        KpiCard("Среднее (мин)", avg.toString())
    }
}
