/*
 * Each of these functions draws one Material icon, tinted with the caller's color and given a
 * fixed Russian content description for screen readers.
 */
package ru.calneria.app.ui.components.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Значки кнопок порядка в списках: выше, ниже, убрать.

@Composable
fun MoveUpIcon(modifier: Modifier = Modifier, color: Color) {
    // The color must always be passed because it has no default, while modifier only sizes and
    // places the icon.
    Icon(Icons.Default.ArrowUpward, contentDescription = "Выше", modifier = modifier, tint = color)
}

@Composable
fun MoveDownIcon(modifier: Modifier = Modifier, color: Color) {
    Icon(Icons.Default.ArrowDownward, contentDescription = "Ниже", modifier = modifier, tint = color)
}

@Composable
fun TrashIcon(modifier: Modifier = Modifier, color: Color) {
    Icon(Icons.Default.Delete, contentDescription = "Убрать", modifier = modifier, tint = color)
}
