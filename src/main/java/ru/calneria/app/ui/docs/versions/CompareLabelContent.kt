/*
 * Shows the compare label with the selected count out of two, so two chosen ids give 2/2; reading
 * selected.value keeps it in step with the selection.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Suppress("NOTHING_TO_INLINE")
@Composable
private inline fun RowScope.CompareLabelContent(
    selected: State<List<String>>,
) {
    Text("Сравнить (${selected.value.size}/2)")
}
