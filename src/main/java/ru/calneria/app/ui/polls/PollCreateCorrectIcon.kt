package ru.calneria.app.ui.polls

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

/**
 * Зелёная галочка, если вариант помечен правильным.
 *
 * @param correct mutable-список отметок правильных вариантов.
 * @param index индекс варианта.
 */
@Composable
internal fun pollCreateCorrectIcon(
    correct: SnapshotStateList<Boolean>,
    index: Int,
) {
    // The check is always drawn; only its tint marks correctness. index must be within correct, or
    // the lookup throws.
    Icon(
        Icons.Default.Check,
        contentDescription = "правильный",
        tint = if (correct[index]) Color(0xFF2E7D32) else MaterialTheme.colorScheme.outline,
    )
}
