/*
 * Shows the p90 value as plain integer text on a KPI card labelled in minutes.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SummaryKpiP90(private val p90: Int) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        KpiCard("p90 (мин)", p90.toString())
    }
}
