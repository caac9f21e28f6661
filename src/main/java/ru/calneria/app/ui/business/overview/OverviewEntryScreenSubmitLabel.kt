/*
 * Picks the submit button's label from the shared loading flag: an ellipsis while it is true,
 * otherwise the continue text, and recomposes when the flag changes.
 */
package ru.calneria.app.ui.business.overview

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.OverviewEntryScreenSubmitLabel(loading: MutableState<Boolean>) {
    Text(if (loading.value) "…" else "Продолжить")
}
