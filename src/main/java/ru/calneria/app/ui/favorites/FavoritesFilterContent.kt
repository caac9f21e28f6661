/*
 * Renders the favorites search and filter panel directly from state holders the caller owns, so
 * each keystroke or sort pick is written back into those holders and anything reading them
 * recomposes. The search field is always shown. The author, date range and sort controls appear
 * only while showFiltersState is true. Calling invoke from inside a composable is the only way to
 * draw it.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Search field plus the optional author, date range and sort filters. */
internal class FavoritesFilterContent(
    private val searchState: MutableState<String>,
    private val showFiltersState: MutableState<Boolean>,
    private val authorIdState: MutableState<String>,
    private val dateFromState: MutableState<String>,
    private val dateToState: MutableState<String>,
    private val sortState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        var search by searchState
        // Read-only here: this panel never opens or closes its own filter section.
        val showFilters by showFiltersState
        var authorId by authorIdState
        var dateFrom by dateFromState
        var dateTo by dateToState
        var sort by sortState
        Column(
            modifier = Modifier.padding(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            OutlinedTextField(
                value = search,
                onValueChange = { search = it },
                placeholder = { Text("Поиск по заметке, автору, тексту…") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Hiding the section does not clear authorId, the dates or sort, so their last values
            // stay in the shared states and keep applying.
            if (showFilters) {
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = authorId,
                    onValueChange = { authorId = it },
                    placeholder = { Text("authorId (UUID автора)") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                // Both date fields use weight(1f), so they split the row width equally after the
                // 8dp gap.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The dates are free text. Nothing here checks the ISO format the placeholder
                    // asks for, so any string, including an empty one, reaches dateFromState and
                    // dateToState.
                    OutlinedTextField(
                        value = dateFrom,
                        onValueChange = { dateFrom = it },
                        placeholder = { Text("С (ISO)") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedTextField(
                        value = dateTo,
                        onValueChange = { dateTo = it },
                        placeholder = { Text("По (ISO)") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(8.dp))
                // SortPicker gets the current sort value and writes the chosen one back into
                // sortState.
                SortPicker(sort, onPick = { sort = it })
            }
        }
    }
}
