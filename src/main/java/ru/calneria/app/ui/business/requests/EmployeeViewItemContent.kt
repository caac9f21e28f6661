/*
 * Renders one row of the employee table in a lazy list, using the row's index to pick a JSON
 * object from items. Missing or unreadable values fall back to defaults (a dash for the name, 0
 * for each count), so a partial row still fills all four columns.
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

class EmployeeViewItemContent(private val items: List<Any?>) {
    // One table row per employee: name, assigned, done, overdue.
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Each element must be a JsonObject and index must be inside items, or the cast or the
        // list lookup throws.
        val row = items[index] as JsonObject
        // A missing key or a JSON null shows the dash. A nested object or array under the key
        // makes jsonPrimitive throw.
        val u = row["user_name"]?.jsonPrimitive?.contentOrNull?: "—"
        // intOrNull is also null for non-integer text, so {"assigned": "5.5"} shows 0.
        val a = row["assigned"]?.jsonPrimitive?.intOrNull ?: 0
        val d = row["done"]?.jsonPrimitive?.intOrNull ?: 0
        val od = row["overdue"]?.jsonPrimitive?.intOrNull ?: 0
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The four cells all have weight 1f, so each takes a quarter of the row width whatever
            // its text length.
            Text(u, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(a.toString(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(d.toString(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(od.toString(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        }
    }
}
