package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class DepartmentBarItem(
    private val bars: List<BarItem>,
) : @Composable (LazyItemScope) -> Unit {

    /**
     * Shows the given bars as a single chart and ignores the item scope.
     */
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        BarChart(bars)
    }
}
