/*
 * Shows the p50 value as plain integer text on a KPI card labelled in minutes.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SummaryKpiP50(private val p50: Int) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        KpiCard("p50 (мин)", p50.toString())
    }
}
