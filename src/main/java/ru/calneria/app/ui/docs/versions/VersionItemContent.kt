/*
 * Renders one version row of a lazy list followed by a divider: it picks the row by index, checks
 * whether the row is selected for comparison, and builds the per-row action callables that
 * VersionRowItem receives. The preview, rollback and label callables are remembered per row, while
 * the toggle and finalize callables are rebuilt on every recomposition.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.VersionItemContent(
    index: Int,
    items: List<VersionRow>,
    canEdit: Boolean,
    canManage: Boolean,
    onOpenPreview: (String) -> Unit,
    onOpenRollback: (String) -> Unit,
    selected: State<List<String>>,
    vm: DocsVersionsViewModel,
    docId: String,
    labelDialogFor: MutableState<String?>,
) {
    // index must lie within items, or the lookup throws.
    val row = items[index]
    // Reading selected.value here recomposes the item whenever the selection changes.
    val isSel = selected.value.contains(row.id)
    val onToggleSelect = ToggleSelectAction(vm, row)
    val onPreview = remember(onOpenPreview, row) { PreviewAction(onOpenPreview, row) }
    val onRollback = remember(onOpenRollback, row) { RollbackAction(onOpenRollback, row) }
    val onFinalize = FinalizeAction(vm, docId, row)
    // Keyed on the row only; the dialog state holder stays the same across recompositions.
    val onSetLabel = remember(row) { LabelDialogAction(row, labelDialogFor) }
    VersionRowItem(
        row,
        isSel,
        canEdit,
        canManage,
        onToggleSelect,
        onPreview,
        onRollback,
        onFinalize,
        onSetLabel,
    )
    HorizontalDivider()
}
