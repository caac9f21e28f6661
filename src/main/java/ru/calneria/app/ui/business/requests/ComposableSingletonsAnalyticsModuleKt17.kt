/*
 * Draws the header of a daily table as one full-width row of four bold, small column labels with a
 * divider after it. Nothing is passed in, so the header never changes.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAnalyticsModuleKt17 {
    @Composable
    fun LazyItemScope.DailyTableHeader() {
        // There is no horizontal padding, so the first label starts at the item's left edge; the
        // 4dp vertical padding adds 8dp to the row's height.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            listOf("Дата", "Создано", "Готово", "Авто-закрыто").forEach { text ->
                androidx.compose.material3.Text(
                    text = text,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // The divider is placed after the Row, not inside it, so it does not become a fifth
        // weighted cell.
        androidx.compose.material3.HorizontalDivider()
    }
}
