/*
 * Fills a row with a wide compare button and a reset button: compare asks the view model to
 * compare the current selection and then calls onOpenDiff, while reset clears the selection.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private inline fun RowScope.BottomBarContent(
    selected: State<List<String>>,
    vm: DocsVersionsViewModel,
    noinline onOpenDiff: () -> Unit,
) {
    // The comparison is requested before onOpenDiff runs, so the diff opens only after
    // compareSelected has been called.
    val onCompareClick: () -> Unit = {
        vm.compareSelected("paragraph")
        onOpenDiff()
    }

    Button(
        onClick = onCompareClick,
        enabled = selected.value.size == 2,
        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
    ) {
        Text("Сравнить (${selected.value.size}/2)")
    }
    TextButton(
        onClick = { vm.clearSelection() },
    ) { Text("Сброс") }
}
