/*
 * Holds every piece of editor screen state and each change handler as fields, then hands them all
 * to PlainTextModeScreenBody when invoked as a composable function.
 */
package ru.calneria.app.ui.blogs.create

import androidx.compose.runtime.Composable

private class PlainTextModeScreenContent(
    val isSaving: Boolean,
    val onBack: () -> Unit,
    val title: String,
    val onTitleChange: (String) -> Unit,
    val body: String,
    val onSave: () -> Unit,
    val onPreview: () -> Unit,
    val tags: String,
    val onTagsChange: (String) -> Unit,
    val privacy: String,
    val onPrivacyChange: (String) -> Unit,
    val commentsEnabled: String,
    val onCommentsEnabledChange: (String) -> Unit,
    val marks: List<String>,
    val selectedMarks: Set<String>,
    val onToggleMark: (String) -> Unit,
    val selectedIndex: Int,
    val itemCount: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments go by position, so this order must match PlainTextModeScreenBody's parameters;
        // swapping two String or (String) -> Unit fields would still compile but wire the wrong
        // value.
        PlainTextModeScreenBody(
            isSaving,
            onBack,
            title,
            onTitleChange,
            body,
            onSave,
            onPreview,
            tags,
            onTagsChange,
            privacy,
            onPrivacyChange,
            commentsEnabled,
            onCommentsEnabledChange,
            marks,
            selectedMarks,
            onToggleMark,
            selectedIndex,
            itemCount
        )
    }
}
