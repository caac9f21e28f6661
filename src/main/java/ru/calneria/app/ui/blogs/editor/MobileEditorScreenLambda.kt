package ru.calneria.app.ui.blogs.editor

import androidx.compose.runtime.Composer

/**
 * Content lambda that captures every editor argument, so MobileEditorScreenContent can later run
 * with only a composer and change flags.
 */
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
) : (Composer, Int) -> Unit {
    override fun invoke(
        composer0: Composer,
        value: Int,
    ) {
        // `value` is passed through unchanged as `changed`, the change-tracking bitmask Compose
        // hands to composable calls.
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
            composer = composer0,
            changed = value,
        )
    }
}
