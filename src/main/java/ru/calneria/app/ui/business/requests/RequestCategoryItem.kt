/*
 * Renders the category at index in items as a full-width card with 6dp padding, whose row content
 * RequestCategoryCardContent draws.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.RequestCategoryItem(index: Int, items: List<RequestCategory>, vm: RequestsViewModel) {
    // index must be a valid position in items, or this lookup throws.
    val category = items[index]
    Card(modifier = Modifier
        .fillMaxWidth()
        .padding(6.dp)) {
        RequestCategoryCardContent(category, vm)
    }
}
