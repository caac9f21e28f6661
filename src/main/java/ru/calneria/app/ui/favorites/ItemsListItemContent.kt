/*
 * Draws one list row by index. Kind "post" gives PostCard and "audio" gives AudioCard. Any other
 * string, including an unknown one, falls back to MessageCard, and each card receives onMenu.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.calneria.app.data.repository.FavoriteItem

internal class ItemsListItemContent(
    private val items: List<FavoriteItem>,
    private val kind: String,
    private val onMenu: (FavoriteItem) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val item = items[index]
        when (kind) {
            "post"    -> PostCard(item, onMenu)
            "audio"   -> AudioCard(item, onMenu)
            else      -> MessageCard(item, onMenu)
        }
    }
}
