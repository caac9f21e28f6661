/*
 * Renders the text body of one resume card: a bold title, then optional experience, skills and
 * education lines, then one combined salary and portfolio line. Each optional line is drawn only
 * when its value is present and non-blank, with a small spacer before it, so missing fields leave
 * no gap. It is invoked from a card's content lambda with that card's ColumnScope, and lays out
 * its own padded Column inside.
 */
package ru.calneria.app.ui.business

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds one resume so the card body can be built by calling the instance as a composable.
 */
internal class ResumeCardContent(
    private val item: ResumeItem,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = item.title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            // isNullOrBlank treats null, empty and whitespace-only experience alike, so none of
            // them produce the labelled line.
            if (!item.experience.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Опыт: ${item.experience}",
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                )
            }
            if (!item.skills.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "Навыки: ${item.skills}",
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                )
            }
            // Education is clipped to one line, while experience and skills allow two.
            if (!item.education.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "Образование: ${item.education}",
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                )
            }
            // Salary and portfolio share one line, each only when present.
            val extra = listOfNotNull(
                item.salaryExpectation?.let { "Зарплата: $it" },
                item.portfolioUrl?.let { "Портфолио: $it" },
            ).joinToString(" | ")
            // extra is blank only when both fields are null, because each present field adds a
            // labelled, non-blank string; for example salary 100000 with no portfolio yields
            // Зарплата: 100000 with no separator.
            if (extra.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = extra,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
