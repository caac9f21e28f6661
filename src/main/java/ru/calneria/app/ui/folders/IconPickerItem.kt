/*
 * Draws one cell of the icon picker grid. It casts the item at the given index to an icon name and
 * compares it with the selected name. It then shows the icon from FolderIcons in a rounded,
 * bordered, clickable box. Selection changes the background, border and tint colours. A tap goes
 * through IconPickClick to onPick.
 */
package ru.calneria.app.ui.folders

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * LazyVerticalGrid `items` content for the icon picker. Renders one tappable cell; calls
 * [onPick] with the icon name.
 */
internal class IconPickerItem(private val items: List<Any?>, private val selected: String, private val onPick: (String) -> Unit) {

    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // The cast throws if a non-String item is at this index, so items must hold only icon
        // names.
        val name = items[index] as String
        val isSel = name == selected
        // The click handler is remembered with onPick and name as keys, so it keeps the same
        // instance across recompositions until either key changes.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(if (isSel) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
                .border(1.dp, if (isSel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
                .clickable(onClick = remember(onPick, name) { IconPickClick(onPick, name) })
                .padding(8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The raw icon name also serves as the accessibility description.
            Icon(imageVector = FolderIcons.iconFor(name), contentDescription = name, modifier = Modifier.size(22.dp), tint = if (isSel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
