/*
 * Draws the trash row at one lazy-list index. Restore calls the view model with the scope read at
 * click time, and purge writes to shared dialog state.
 */
package ru.calneria.app.ui.docs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// One row of the trash list followed by a divider.
internal class TrashItemContent(
    private val items: List<TrashItem>,
    private val canManage: State<Boolean>,
    private val vm: DocsViewModel,
    private val scopeState: MutableState<String>,
    private val purgeOne: MutableState<TrashItem?>,
    private val purgeOneConfirm: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items makes the lookup throw.
        val item = items[index]
        run {
            // Purge only stores the item and clears the confirmation text, so no deletion starts
            // here.
            TrashRow(
                item = item,
                canManage = canManage.value,
                onRestore = { vm.trashRestore(item.id, scopeState.value) },
                onPurge = {
                    purgeOne.value = item
                    purgeOneConfirm.value = ""
                },
            )
            HorizontalDivider()
        }
    }
}
