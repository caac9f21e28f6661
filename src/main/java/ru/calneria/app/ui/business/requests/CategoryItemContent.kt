/*
 * Shows one row of a four-column table, built from the JSON object at the given index: a category
 * name, then three counts. The invoke operator takes a LazyItemScope and an index, the values a
 * lazy list item lambda supplies, and reads the row each time it recomposes.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

class CategoryItemContent(
    private val items: List<JsonObject>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val row = items[index]
        // A missing key or JSON null shows a dash, but an object or array under the key makes
        // jsonPrimitive throw.
        val categoryName = row["category_name"]?.jsonPrimitive?.contentOrNull ?: "—"
        // Absent, null or non-integer counts, such as 2.5 or "abc", show as 0.
        val total = row["total"]?.jsonPrimitive?.intOrNull ?: 0
        val done = row["done"]?.jsonPrimitive?.intOrNull ?: 0
        val overdue = row["overdue"]?.jsonPrimitive?.intOrNull ?: 0
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each of the four cells has weight 1f, so each gets a quarter of the row width.
            Text(categoryName, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(total.toString(), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(done.toString(), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(overdue.toString(), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        }
    }
}
