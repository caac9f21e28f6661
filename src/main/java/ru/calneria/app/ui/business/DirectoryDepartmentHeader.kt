/*
 * Draws one department heading inside a lazy list item, made of the department name with its
 * member count and then a divider under it.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
@Suppress("FunctionName") // item { } lambda wrapper
internal fun LazyItemScope.DirectoryDepartmentHeader(
    dept: String,
    members: List<DirectoryItem>,
) {
    // The count is members.size, so a department with three entries reads, for example, "Sales
    // (3)", and an empty list shows "(0)".
    Text(
        text = "$dept (${members.size})",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
    HorizontalDivider()
}
