/*
 * Lays out one category row: colour swatch, name, fallback and archive markers, then archive and
 * delete buttons unless the category is the fallback. The buttons' handlers come from
 * requestCategoryArchiveAction and requestCategoryDeleteAction, which pass category.id to the view
 * model.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.RequestCategoryCardContent(
    category: RequestCategory,
    vm: RequestsViewModel,
) {
    Row(modifier = Modifier
        .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A 12dp square filled with the colour parseColor derives from category.color.
        Box(modifier = Modifier.size(12.dp).then(Modifier.background(parseColor(category.color))))
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) gives the name all leftover width, pushing the markers and buttons to the
        // row's end; fallback names are bold.
        Text(category.name, modifier = Modifier.weight(1f),
            fontWeight = if (category.isFallback) FontWeight.Bold else FontWeight.Normal,
        )

        if (category.isFallback) {
            Text("⭐")
        }

        // An archived non-fallback category still gets both buttons; only this grey label marks
        // it.
        if (category.isArchived) {
            Text("(архив)", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // The fallback category cannot be archived or deleted.
        if (!category.isFallback) {
            // Handlers are rebuilt on each recomposition, and each click goes to the view model
            // with category.id.
            IconButton(onClick = requestCategoryArchiveAction(vm, category)) { Icon(Icons.Default.Archive, "В архив") }
            IconButton(onClick = requestCategoryDeleteAction(vm, category)) { Icon(Icons.Default.Delete, "Удалить") }
        }
    }
}
