/*
 * Renders a role colour editor in a lazy list item: a caption, a row of preset colour circles and
 * a hex text field. All three read the same `color` string and report edits through one
 * `onColorChange` callback. A preset counts as selected when it equals `color` ignoring case; the
 * selected circle grows and gets an outline. When `isBuiltin` is true, the circles get no click
 * handler and the text field is disabled, so the colour can't be changed here.
 */
package ru.calneria.app.ui.chats.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

private class ColorFieldItem(
    private val isBuiltin: Boolean,
    private val color: String,
    private val onColorChange: (String) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text("Цвет", style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Matching ignores case, so a stored "#aabbcc" still selects a preset written as
            // "#AABBCC".
            ROLE_COLOR_PRESETS.forEach { preset ->
                val selected = preset.equals(color, ignoreCase = true)
                // A selected circle is 36dp with a 2dp outline, and every other circle is 30dp
                // with a zero-width border.
                Box(
                    modifier = Modifier
                        .size(if (selected) 36.dp else 30.dp)
                        .clip(CircleShape)
                        .background(parseHexColor(preset))
                        .border(
                            width = if (selected) 2.dp else 0.dp,
                            color = MaterialTheme.colorScheme.outline,
                            shape = CircleShape,
                        )
                        .then(
                            if (!isBuiltin) {
                                // A tap sends the preset string unchanged, replacing whatever was
                                // typed in the hex field.
                                Modifier.clickable { onColorChange(preset) }
                            } else {
                                // The plain `Modifier` adds nothing, so built-in roles still see
                                // the presets but taps do nothing.
                                Modifier
                            },
                        ),
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // Input is cut to its first 9 characters before the callback, so a pasted 12-character
        // string arrives as 9. No format check is done here.
        OutlinedTextField(
            value = color,
            onValueChange = { onColorChange(it.take(9)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBuiltin,
            label = { Text("Hex цвета") },
            singleLine = true,
        )
    }
}
