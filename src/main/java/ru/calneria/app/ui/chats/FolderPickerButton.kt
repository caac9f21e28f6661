/*
 * A text button that opens the folder picker by setting the shared showFolderPicker state to true;
 * it never sets it back to false.
 */
package ru.calneria.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class FolderPickerButton(private val showFolderPicker: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        val lambda: @Composable RowScope.() -> Unit = { Text("В папку") }
        // Remembered per state object, so recomposition keeps the same click lambda.
        val onClick = remember(showFolderPicker) {
            { showFolderPicker.value = true }
        }
        TextButton(onClick = onClick, content = lambda)
    }
}
