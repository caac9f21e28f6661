/*
 * Draws one Material3 tab per sticker pack, marks the tab whose id equals currentPackId as
 * selected, and reports the tapped pack's id.
 */
package ru.calneria.app.ui.chats

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun PackTabs(
    packs: List<StickerPack>,
    currentPackId: String?,
    onPackSelected: (String) -> Unit
) {
    // If currentPackId is null or matches no pack, no tab is selected.
    packs.forEach { pack ->
        val selected = pack.id == currentPackId
        // Keyed on pack, so a new click lambda is built only when that pack object changes.
        val onClick = remember(pack) { { onPackSelected(pack.id) } }
        Tab(
            selected = selected,
            onClick = onClick,
            text = { Text(pack.name) }
        )
    }
}
