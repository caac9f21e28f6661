/*
 * Fills a lazy list item with a pie chart of the given slices. When the slice list is empty, it
 * shows vertically padded placeholder text instead.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CategoryPieContent(private val slices: List<PieSlice>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        if (slices.isEmpty()) {
            Text("Нет данных для графика", modifier = Modifier.padding(vertical = 8.dp))
        } else {
            PieChart(slices)
        }
    }
}
