/*
 * Fills one lazy-list item with a pie chart of slices, or with a padded "no data for chart" text
 * when there are no slices.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SummaryViewEmptyOrPie(private val slices: List<PieSlice>) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The empty check runs first, so PieChart is only called with at least one slice.
        if (slices.isEmpty()) {
            Text(
                "Нет данных для графика",
                modifier = Modifier.padding(vertical = 8.dp)
            )
        } else {
            PieChart(slices)
        }
    }
}
