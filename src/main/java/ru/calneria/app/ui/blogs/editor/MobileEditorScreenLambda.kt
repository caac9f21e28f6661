/*
 * Bundles the editor form's values and callbacks into an object whose composable invoke renders
 * MobileEditorScreenContent, passing every parameter through under the same name. The form stacks
 * a title field with label and placeholder, a subtitle line, a caption followed by tags and marks,
 * and a row of cancel, settings and save buttons. Save is disabled while flag is true.
 */
package ru.calneria.app.ui.blogs.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class MobileEditorScreenLambda(
    private val flag: Boolean,
    private val onClick: () -> Unit,
    private val title: String,
    private val onTitleChange: (String) -> Unit,
    private val subtitle: String,
    private val onCancel: () -> Unit,
    private val onSave: () -> Unit,
    private val hint: String,
    private val onPrivacyChange: (String) -> Unit,
    private val caption: String,
    private val onTagsChange: (String) -> Unit,
    private val label: String,
    private val onCommentsChange: (String) -> Unit,
    private val tags: List<String>,
    private val marks: Set<String>,
    private val onTocChange: (String) -> Unit,
    private val minLines: Int,
    private val maxLines: Int,
) {
    @Composable
    operator fun invoke() {
        MobileEditorScreenContent(
            flag = flag,
            onClick = onClick,
            title = title,
            onTitleChange = onTitleChange,
            subtitle = subtitle,
            onCancel = onCancel,
            onSave = onSave,
            hint = hint,
            onPrivacyChange = onPrivacyChange,
            caption = caption,
            onTagsChange = onTagsChange,
            label = label,
            onCommentsChange = onCommentsChange,
            tags = tags,
            marks = marks,
            onTocChange = onTocChange,
            minLines = minLines,
            maxLines = maxLines,
        )
    }
}

/** Форма редактора без WebView: заголовок с подсказкой, подписи и кнопки сохранения. */
@Composable
internal fun MobileEditorScreenContent(
    flag: Boolean,
    onClick: () -> Unit,
    title: String,
    onTitleChange: (String) -> Unit,
    subtitle: String,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    hint: String,
    onPrivacyChange: (String) -> Unit,
    caption: String,
    onTagsChange: (String) -> Unit,
    label: String,
    onCommentsChange: (String) -> Unit,
    tags: List<String>,
    marks: Set<String>,
    onTocChange: (String) -> Unit,
    minLines: Int,
    maxLines: Int,
) {
    Column {
        // minLines and maxLines go straight to the field, and Compose requires 1 <= minLines <=
        // maxLines, so invalid values fail at composition.
        OutlinedTextField(
            value = title,
            onValueChange = onTitleChange,
            label = { Text(label) },
            placeholder = { Text(hint) },
            minLines = minLines,
            maxLines = maxLines,
        )
        Text(subtitle)
        // With caption "Tags:", tags [a, b] and marks {x}, the line reads "Tags: a, b x"; an empty
        // list or set still adds its leading space because joinToString applies the prefix even
        // with no elements.
        Text(caption + tags.joinToString(", ", prefix = " ") + marks.joinToString(", ", prefix = " "))
        Row {
            TextButton(onClick = onCancel) { Text("Отмена") }
            // The settings button fires the onClick callback.
            TextButton(onClick = onClick) { Text("Настройки") }
            Button(onClick = onSave, enabled = !flag) { Text("Сохранить") }
        }
    }
}
