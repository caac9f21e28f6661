/*
 * Renders a text button that hides the invite dialog by writing false into the showInviteDialog
 * state passed in by the caller.
 */
package ru.calneria.app.ui.business

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CloseInviteDialogButton(private val showInviteDialog: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // remember without keys keeps one click lambda across recompositions instead of creating a
        // new one each time.
        TextButton(onClick = remember { { setShowInviteDialog(showInviteDialog, false) } }) { Text("Отмена") }
    }
}
