/*
 * Draws the label for the row that creates a new subfolder; a null label uses the default text.
 */
package ru.calneria.app.ui.favorites

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FolderPickerExtraNewFolderLabel(private val extraNewFolderLabel: String?) {
	@Composable
	fun RowScope.Content() {
		Text(extraNewFolderLabel ?: "+ Создать новую подпапку")
	}
}
