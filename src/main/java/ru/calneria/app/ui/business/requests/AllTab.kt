/*
 * Renders the fixed tab label "Все" (All) as text with 12 dp padding on every side, inside a
 * column scope.
 */
package ru.calneria.app.ui.business.requests

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.AllTab() {
    Text("Все", modifier = Modifier.padding(12.dp))
}
