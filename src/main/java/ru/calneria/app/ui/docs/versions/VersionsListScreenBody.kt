/*
 * Renders a document's version list, with a conflict banner above it when conflicts exist. Row and
 * banner actions go to the view model for finalizing and compare selection, or to the caller's
 * callbacks for preview and rollback. The label dialog opens when a row's id is written into the
 * shared labelDialogFor state. Row highlighting comes from the selected state's current list.
 */
package ru.calneria.app.ui.docs.versions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

@Composable
internal fun VersionsListScreenBody(
    padding: PaddingValues,
    items: List<VersionRow>,
    canEdit: Boolean,
    canManage: Boolean,
    vm: DocsVersionsViewModel,
    docId: String,
    onOpenPreview: (String) -> Unit,
    onOpenRollback: (String) -> Unit,
    selected: State<List<String>>,
    labelDialogFor: MutableState<String?>,
) {
    // Conflict banner: shown if any row has conflict info.
    val conflictRow = items.firstOrNull { !it.conflictBranch.isNullOrEmpty() && it.conflictGroupId != null }

    // The scaffold padding is applied once here, so both the banner and the list sit inside it.
    Column(
        Modifier
            .fillMaxSize()
            .padding(padding),
    ) {
        if (conflictRow != null) {
            // The group is every row sharing the first conflicting row's group id, so with rows A
            // and B in group 7 and C in group 9, only A and B are shown.
            val group = items.filter { it.conflictGroupId == conflictRow.conflictGroupId }
            ConflictBanner(
                pair = group,
                canManage = canManage,
                onFinalize = { versionId -> vm.finalizeVersion(docId = docId, versionId = versionId) },
            )
        }

        LazyColumn(Modifier.fillMaxSize()) {
            // Keying by id ties each row to its version across list changes; ids must be unique,
            // because LazyColumn rejects duplicate keys.
            items(
                items = items,
                key = { it.id },
            ) { v ->
                VersionRowItem(
                    v = v,
                    isSelected = v.id in selected.value,
                    canEdit = canEdit,
                    canManage = canManage,
                    onToggleSelect = { vm.toggleSelectForCompare(v.id) },
                    onOpenPreview = { onOpenPreview(v.id) },
                    onRollback = { onOpenRollback(v.id) },
                    onFinalize = { vm.finalizeVersion(docId, v.id) },
                    onLabel = { labelDialogFor.value = v.id },
                )
            }
        }
    }
}
