/*
 * Renders a modal bottom sheet where the user fills in a new topic's name, description, emoji,
 * colour and kind, then hands the collected values to onCreate. Each input lives in its own
 * remembered state variable inside this one composable, and every edit recomposes the sheet.
 * Preset circles and the HEX field both write the chosen colour, which is kept apart from the raw
 * HEX text. The create button only calls onCreate, while Cancel and the sheet's own dismiss both
 * call onDismiss, so closing the sheet is left to the caller.
 */
package ru.calneria.app.ui.chats.topics

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Bottom sheet для создания новой темы.
 *
 * Поля:
 * - Название (обязательно, до 128 символов)
 * - Описание (до 1000 символов)
 * - Эмодзи (до 8 символов)
 * - Цвет: палитра кружков + кастомный ввод HEX (#RRGGBB)
 * - Переключатель "Обычная" / "Трансляция"
 *
 * [canCreateBroadcast] — вариант "Трансляция" доступен только если true.
 * [onCreate] — вызывается с (name, description, emoji, color, isBroadcast).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopicCreateBottomSheet(
    canCreateBroadcast: Boolean,
    onDismiss: () -> Unit,
    onCreate: (name: String, description: String?, emoji: String?, color: String?, isBroadcast: Boolean) -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height, with no
    // half-expanded stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // These states use plain remember, so they survive recomposition but are reset whenever the
    // sheet leaves the composition and is shown again.
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var emoji by remember { mutableStateOf("") }
    // Null means no colour was picked, and that null is passed to onCreate as is. Otherwise it
    // holds either a preset string or HEX text that matched #RRGGBB.
    var colorHex by remember { mutableStateOf<String?>(null) }
    // This is the raw text of the HEX field and may be invalid or half typed, which is why it is
    // separate from colorHex.
    var hexInput by remember { mutableStateOf("") }
    var isBroadcast by remember { mutableStateOf(false) }

    // Пресеты цвета — кружки
    val presetColors = listOf(
        "#3498db" to Color(0xFF3498DB), // blue
        "#2ecc71" to Color(0xFF2ECC71), // green
        "#e74c3c" to Color(0xFFE74C3C), // red
        "#f39c12" to Color(0xFFF39C12), // orange
        "#9b59b6" to Color(0xFF9B59B6), // purple
        "#1abc9c" to Color(0xFF1ABC9C), // teal
        "#34495e" to Color(0xFF34495E), // dark
        "#e67e22" to Color(0xFFE67E22), // dark orange
    )

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "Новая тема",
                style = MaterialTheme.typography.titleLarge,
            )

            OutlinedTextField(
                value = name,
                onValueChange = { if (it.length <= 128) name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Название *") },
                supportingText = { Text("${name.length}/128") },
                isError = name.isBlank(),
                singleLine = true,
            )

            OutlinedTextField(
                value = description,
                onValueChange = { if (it.length <= 1000) description = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Описание") },
                supportingText = { Text("${description.length}/1000") },
                singleLine = false,
                maxLines = 6,
                minLines = 2,
            )

            OutlinedTextField(
                value = emoji,
                onValueChange = { if (it.length <= 8) emoji = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Эмодзи") },
                supportingText = { Text("1-2 символа, например 💼") },
                isError = false,
                singleLine = true,
            )

            // Цвет — палитра кружков + ручной ввод HEX
            Text(
                text = "Цвет темы",
                style = MaterialTheme.typography.titleSmall,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                presetColors.forEach { (hex, color) ->
                    val selected = colorHex == hex
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .background(color, CircleShape)
                            .border(
                                width = if (selected) 3.dp else 1.dp,
                                color = if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outline,
                                shape = CircleShape,
                            )
                            .clickable {
                                // Writing both states keeps the HEX field showing the preset that
                                // was tapped.
                                colorHex = hex
                                hexInput = hex
                            },
                    )
                }
            }

            // Кастомный цвет — поле ввода HEX
            OutlinedTextField(
                value = hexInput,
                onValueChange = { newVal ->
                    hexInput = newVal
                    // Валидируем формат
                    colorHex = if (newVal.matches(Regex("^#[0-9a-fA-F]{6}$"))) newVal else colorHex
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("HEX цвет (#RRGGBB)") },
                supportingText = {
                    if (hexInput.isNotBlank() && !hexInput.matches(Regex("^#[0-9a-fA-F]{6}$"))) {
                        // The warning appears only for non-blank text that fails the pattern.
                        // Because isError is false, the outline itself never turns red.
                        Text("Неверный формат, нужно #RRGGBB", color = MaterialTheme.colorScheme.error)
                    } else {
                        Text("Или введите HEX вручную")
                    }
                },
                isError = false,
                singleLine = true,
            )

            // Переключатель типа темы (трансляция — только при canCreateBroadcast)
            Text(
                text = "Тип темы",
                style = MaterialTheme.typography.titleSmall,
            )
            // The whole row reacts to clicks, not just the radio button, so tapping the label also
            // selects the kind.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { isBroadcast = false },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = !isBroadcast,
                    onClick = { isBroadcast = false },
                )
                Text("Обычная")
            }
            // Both the row click and the radio are gated by canCreateBroadcast. Without that
            // permission, isBroadcast keeps its initial false from this row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = canCreateBroadcast) { isBroadcast = true },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = isBroadcast,
                    onClick = { isBroadcast = true },
                    enabled = canCreateBroadcast,
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "Трансляция",
                        color = if (canCreateBroadcast) {
                            MaterialTheme.colorScheme.onSurface
                        } else {
                            // The alpha of 0.4 dims the label so it reads as disabled, matching
                            // the disabled radio.
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f)
                        },
                    )
                    // An explanation line is added under the label only when broadcasts are not
                    // allowed.
                    if (!canCreateBroadcast) {
                        Text(
                            text = "Нет права на создание трансляций",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel reuses onDismiss, the same callback as a swipe down or a tap outside the
                // sheet.
                TextButton(onClick = onDismiss) { Text("Отмена") }
                Spacer(modifier = Modifier.width(8.dp))
                // Enabled only while the name has a non-blank char, so the trimmed name passed on
                // is never empty. Description and emoji are trimmed and become null when blank, so
                // "  " arrives as null. The colour is passed untrimmed as the last valid value or
                // null.
                Button(
                    onClick = {
                        onCreate(
                            name.trim(),
                            description.trim().takeIf { it.isNotBlank() },
                            emoji.trim().takeIf { it.isNotBlank() },
                            colorHex,
                            isBroadcast,
                        )
                    },
                    enabled = name.isNotBlank(),
                ) { Text("Создать") }
            }
            // Bottom spacing keeps the buttons off the sheet's lower edge.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
