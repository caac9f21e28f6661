/*
 * Draws one vacancy from a list as a rounded card showing its title, organization, an optional
 * shortened description, a joined line of whichever details exist, and an apply button. Tapping
 * the button only stores the vacancy id in the shared dialog state, and applyVacancy later reads
 * that value as the vacancy to apply to.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.VacancyItemCard(
    items: List<VacancyItem>,
    idx: Int,
    showApplyDialog: MutableState<String?>,
) {
    // idx must be a valid index into items, otherwise this lookup throws.
    val v = items[idx]
        Card(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(v.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text(v.orgName, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                // Null, empty or whitespace-only descriptions are skipped together with their
                // spacer.
                if (!v.description.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(v.description, style = MaterialTheme.typography.bodySmall, maxLines = 3)
                }
                // Null fields are dropped before joining, so department "IT" with only salary
                // "100k" gives "IT · 100k", and all-null fields give an empty string.
                val meta = listOfNotNull(v.department, v.employmentType, v.salaryRange).joinToString(" · ")
                // An empty meta string hides the whole row.
                if (meta.isNotBlank()) {
                    Text(meta, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = { showApplyDialog.value = v.id },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Откликнуться")
                }
            }
        }
}
