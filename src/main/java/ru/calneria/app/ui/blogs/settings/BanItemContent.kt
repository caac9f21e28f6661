/*
 * Draws the ban row at a lazy-list index and wires its unban action to the view model.
 */
package ru.calneria.app.ui.blogs.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class BanItemContent(
    private val items: List<BlogSettingsViewModel.BanRow>,
    private val vm: BlogSettingsViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items.
        val b = items[i]
        BanRowItem(b, UnbanAction(vm, b))
    }
}
