/*
 * Renders the bar list it was built with through BarChart, as a single lazy list item.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EmployeeBarItem(
    private val bars: List<BarItem>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        BarChart(bars)
    }
}
