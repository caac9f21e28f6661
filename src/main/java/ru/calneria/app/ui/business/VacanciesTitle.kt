/*
 * Shows the search-mode heading, or otherwise a vacancies heading suffixed with the organization
 * name.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun VacanciesTitle(
    searchMode: Boolean,
    orgName: String,
) = Text(text = if (searchMode) "Поиск вакансий" else "Вакансии · $orgName")
